/*
 * Accumulates styled text in one SpannableStringBuilder and wraps it in a BigTextStyle for a
 * notification card. Each append method adds its text at the end. It then attaches color, size or
 * bold spans over exactly the characters just added, found as the builder length minus the text
 * length. The card reads top to bottom in the order the methods are called, and build wraps
 * whatever has been appended so far.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.jalnetra.wearlibrary.R;

/**
 * Builds contents for a BigTextStyle Android Wear card
 */
public class CardBuilder {
    private Context context;
    private SpannableStringBuilder builder;

    public CardBuilder(Context context) {
        this.context = context;
        builder = new SpannableStringBuilder();
    }

    public Notification.BigTextStyle build() {
        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.bigText(builder);
        return style;
    }

    /**
     * Either part may be null and is then skipped. The title keeps full size, the subtitle goes
     * through the 0.8 size path, and both use the light text color.
     */
    public void appendTitle(String title, String subTitle) {
        int color = context.getResources().getColor(R.color.text_light);
        if (title != null) {
            appendLarge(title + "\n", color);
        }
        if (subTitle != null) {
            appendSmall(subTitle + "\n", color);
        }
    }

    /**
     * The newline goes before the text, not after it, so the line stays open after the label.
     * marginTop adds a blank line above it.
     */
    public void appendLabel(String text, boolean marginTop) {
        int color = context.getResources().getColor(R.color.text_light);
        appendSmall((marginTop ? "\n\n" : "\n") + text, color);
    }

    /**
     * Thirty underscores and two newlines, drawn at half size in the separator color.
     */
    public void appendSeparator() {
        StringBuilder sep = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            sep.append("_");
        }
        sep.append("\n\n");
        int color = context.getResources().getColor(R.color.text_separator);
        builder.append(sep);
        builder.setSpan(new ForegroundColorSpan(color), builder.length() - sep.length(), builder.length(), 0);
        builder.setSpan(new RelativeSizeSpan(0.5f), builder.length() - sep.length(), builder.length(), 0);
    }

    /**
     * Parses the HTML, restyles each link as underlined colored text and drops its URLSpan, so
     * links show but are not clickable in the card. It then keeps only the first maxLines lines.
     * For "a\nb\nc" with maxLines 2, the count reaches 3 at the second newline, index 3, the loop
     * stops there, "a\nb" is appended and true is returned to signal cut text.
     */
    public boolean appendHyperText(String hyperText, int maxLines) {
        Spanned spanned = Html.fromHtml(hyperText);
        // The cast points at the same object that is appended below, so the link restyling reaches
        // the card.
        if (spanned instanceof Spannable) {
            Spannable spannable = (Spannable)spanned;
            int color = context.getResources().getColor(R.color.text_link);

            for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                spannable.setSpan(new UnderlineSpan(), start, end, 0);
                spannable.setSpan(new ForegroundColorSpan(color), start, end, 0);
                spannable.removeSpan(span);
            }


        }
        int lines = 1;
        int i = 0;
        while (i < spanned.length()) {
            if (spanned.charAt(i) == '\n') {
                lines++;
            }
            if (lines > maxLines) {
                break;
            }
            i++;
        }

        boolean hasMore = false;
        if (i < spanned.length()) {
            hasMore = true;
            appendText(spanned.subSequence(0, i));
        } else {
            appendText(spanned);
        }
        return hasMore;
    }

    public void appendText(CharSequence text) {
        appendSmall(text);
        appendSmall("\n");
    }

    public void appendText(CharSequence text, boolean bold) {
        appendSmall(text, bold);
        appendSmall("\n", bold);
    }

    /**
     * Adds only a color span and no size span, so this text renders larger than the 0.8-scaled
     * appendSmall text around it.
     */
    private void appendLarge(String text, int color) {
        builder.append(text);
        builder.setSpan(new ForegroundColorSpan(color), builder.length() - text.length(), builder.length(), 0);
    }

    private void appendSmall(String text, int color) {
        builder.append(text);
        builder.setSpan(new ForegroundColorSpan(color), builder.length() - text.length(), builder.length(), 0);
        builder.setSpan(new RelativeSizeSpan(0.8f), builder.length() - text.length(), builder.length(), 0);
    }

    private void appendSmall(CharSequence text) {
        builder.append(text);
        builder.setSpan(new RelativeSizeSpan(0.8f), builder.length() - text.length(), builder.length(), 0);
    }

    private void appendSmall(CharSequence text, boolean bold) {
        builder.append(text);
        builder.setSpan(new RelativeSizeSpan(0.8f), builder.length() - text.length(), builder.length(), 0);
        if (bold) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - text.length(), builder.length(), 0);
        }
    }
}
