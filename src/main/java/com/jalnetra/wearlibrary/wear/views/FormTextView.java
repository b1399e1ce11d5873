/*
 * Shows a form row with an optional label and a body that holds either plain text or HTML with
 * tappable links. Each setter looks up its TextView by id and makes it visible, so parts never set
 * keep the visibility the layout gives them. setHyperText sends link taps through HtmlSpanned to
 * an optional LinkHandler and turns on link movement so the links respond to touch. Ambient mode
 * changes only the body text colour.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.HtmlSpanned;

public class FormTextView extends FormView implements AmbientView {
    public interface OnActionListener {
        void onClick();
    }

    /**
     * The row itself, which is the target of the action listener.
     */
    private View layout;

    public FormTextView(Context context) {
        super(context);
        init();
    }

    public FormTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        layout = LayoutInflater.from(getContext()).inflate(R.layout.form_textview, null);

        addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The listener fires on a tap anywhere in the row.
     */
    public void setOnActionListener(final OnActionListener listener) {
        layout.setClickable(true);
        layout.setLongClickable(true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
    }

    public void setLabel(String text) {
        TextView tv = (TextView)findViewById(R.id.wearTextViewLabel);
        tv.setVisibility(VISIBLE);
        tv.setText(text);
    }

    /**
     * Returning true from onInterceptLink tells HtmlSpanned that this handler dealt with the link.
     */
    public interface LinkHandler {
        public boolean onInterceptLink(String href);
    }

    public void setHyperText(String html, final LinkHandler linkHandler) {
        TextView tv = (TextView)findViewById(R.id.wearTextViewText);
        tv.setVisibility(VISIBLE);
        tv.setText(HtmlSpanned.fromHtml(html, new HtmlSpanned.LinkHandler() {
            @Override
            public boolean onInterceptLink(String href) {
                // With no handler, every link gets false.
                return (linkHandler != null) && linkHandler.onInterceptLink(href);
            }
        }));
        // Without a LinkMovementMethod, link spans in a TextView receive no taps.
        tv.setMovementMethod(new LinkMovementMethod());
    }

    public void setHyperTextOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        TextView tv = (TextView)findViewById(R.id.wearTextViewText);
        // Attaches to the body text only, not the row, and works whether it is called before or
        // after the text is set.
        tv.setOnLongClickListener(onLongClickListener);
    }

    /**
     * Plain text replaces any HTML body, but a movement method set earlier stays in place.
     */
    public void setText(String text) {
        TextView tv = (TextView)findViewById(R.id.wearTextViewText);
        tv.setVisibility(VISIBLE);
        tv.setText(text);
    }

    public void onEnterAmbient(Bundle ambientDetails) {
            ((TextView)findViewById(R.id.wearTextViewText)).setTextColor(getResources().getColor(R.color.text_ambient));
    }

    public void onExitAmbient() {
        ((TextView)findViewById(R.id.wearTextViewText)).setTextColor(getResources().getColor(R.color.text_dark));
    }

    public void onUpdateAmbient() {
    }
}
