/*
 * Checks the text helpers: CardBuilder turns HTML into a card's big text, HtmlSpanned turns links
 * into clickable spans, and VoiceCommands matches spoken phrases to commands. Each test builds its
 * input in place and reads back the spans, started activities or matched pairs.
 */
package com.jalnetra.wearlibrary.wear.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextHelpersTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void cardBuilderColoursLinksAndCutsLongText() {
        CardBuilder card = new CardBuilder(context);
        card.appendTitle("News", null);
        // The second argument caps the hyper text at two lines, so the third line, "three", is
        // dropped, and the test expects true for that call.
        assertTrue(card.appendHyperText("<a href=\"http://localhost/\">one</a><br>two<br>three", 2));
        CharSequence text = card.build().getBigText();
        // The title takes a line of its own, and each kept line ends with a newline, the last one
        // included.
        assertEquals("News\none\ntwo\n", text.toString());
        int linkColour = context.getResources().getColor(R.color.text_link);
        int start = text.toString().indexOf("one");
        boolean coloured = false;
        // Only spans that overlap the three characters of "one" are read back.
        for (ForegroundColorSpan span : ((Spanned) text).getSpans(start, start + 3, ForegroundColorSpan.class)) {
            // OR-ing the results means one span with the link colour is enough, even if other
            // colour spans cover the same text.
            coloured |= span.getForegroundColor() == linkColour;
        }
        assertTrue(coloured);
    }

    @Test
    public void htmlLinksGoToTheHandlerOrOpenTheUrl() {
        TextView view = new TextView(context);
        String[] intercepted = new String[1];
        Spanned spanned = HtmlSpanned.fromHtml("<a href=\"http://localhost/a\">a</a>", url -> {
            intercepted[0] = url;
            return true;
        });
        spanned.getSpans(0, 1, ClickableSpan.class)[0].onClick(view);
        assertEquals("http://localhost/a", intercepted[0]);
        assertNull(shadowOf(context).getNextStartedActivity());

        // With a null handler the same click falls back to starting an ACTION_VIEW intent for the
        // link's URL.
        HtmlSpanned.fromHtml("<a href=\"http://localhost/b\">b</a>", null).getSpans(0, 1, ClickableSpan.class)[0].onClick(view);
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://localhost/b"), opened.getData());
    }

    @Test
    public void voiceCommandsMatchButtonsAndPhrases() {
        List<Pair<String, Integer>> buttons = Arrays.asList(new Pair<>("Play video", 1), new Pair<>("Delete", 2));
        // "delete" still matches the button "Delete" when the case differs, and "play" matches
        // "Play video" by its first word.
        assertEquals(Integer.valueOf(2), VoiceCommands.getActionCommands(context, Arrays.asList("delete"), buttons).get(0).second);
        assertEquals(Integer.valueOf(1), VoiceCommands.getActionCommands(context, Arrays.asList("play"), buttons).get(0).second);
        assertEquals("cats", VoiceCommands.getISaidCommand(context, Arrays.asList("I said cats")).second);
        // Of the two candidates only the second matches, and it comes back as spoken.
        assertEquals("cancel that", VoiceCommands.getCancelSearchCommand(context, Arrays.asList("dogs", "cancel that")));
        assertEquals("go back", VoiceCommands.getCancelActivityCommand(context, Arrays.asList("go back")));
        // A phrase that matches no button gives an empty result, not null.
        assertFalse(VoiceCommands.getActionCommands(context, Arrays.asList("sing"), buttons).iterator().hasNext());
    }
}
