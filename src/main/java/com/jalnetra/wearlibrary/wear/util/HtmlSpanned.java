/*
 * Converts HTML to styled text whose links consult a caller's handler before opening. Each URLSpan
 * the parser produced is replaced in place by a wrapper with the same range and URL. On click the
 * wrapper offers the URL to the handler, and unless the handler claims it, plays touch feedback
 * and opens it through WearIntents.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import com.jalnetra.wearlibrary.wear.features.WearIntents;

public class HtmlSpanned {
    public interface LinkHandler {
        boolean onInterceptLink(String url);
    }

    public static Spanned fromHtml(String html, LinkHandler handler) {
        Spanned spanned = Html.fromHtml(html);
        if (spanned instanceof Spannable) {
            Spannable spannable = (Spannable)spanned;
            for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                spannable.setSpan(new InterceptURLSpan(span, handler), start, end, 0);
                spannable.removeSpan(span);
            }
        }
        return spanned;
    }

    private static class InterceptURLSpan extends URLSpan {
        private URLSpan span;
        private LinkHandler handler;

        public InterceptURLSpan(URLSpan span, LinkHandler handler) {
            super(span.getURL());
            this.span = span;
            this.handler = handler;
        }

        /**
         * Both overrides delegate to the wrapped span, so the URL and span type read the same as
         * the parser's original.
         */
        public String getURL() {
            return span.getURL();
        }

        public int getSpanTypeId() {
            return span.getSpanTypeId();
        }


        @Override
        public void onClick(final View widget) {
            String url = getURL();
            // With a null handler every link opens normally. Returning true from onInterceptLink
            // suppresses both the feedback and the opening.
            if (handler == null || !handler.onInterceptLink(url)) {
                VibrationAndSound.playTouchFeedback(widget.getContext());
                WearIntents.openURL(widget.getContext(), getURL());
            }
        }
    }
}
