package com.quabedor.flippad.function;

import android.text.Editable;
import android.text.Html;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Html.fromHtml lays out ul and li itself but leaves ol to this handler: the items of an ordered
 * list get numbers instead of bullets.
 */
public class HtmlTagHandler implements Html.TagHandler {

    private final Deque<Integer> orderedListStarts = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (!tag.equalsIgnoreCase("ol")) return;
        if (opening) {
            orderedListStarts.push(output.length());
        } else if (!orderedListStarts.isEmpty()) {
            BulletSpan[] bullets = output.getSpans(orderedListStarts.pop(), output.length(), BulletSpan.class);
            Arrays.sort(bullets, (a, b) -> output.getSpanStart(a) - output.getSpanStart(b));
            // From the last item back, so that the inserted numbers do not move the items before
            for (int i = bullets.length - 1; i >= 0; i--) {
                int start = output.getSpanStart(bullets[i]);
                output.removeSpan(bullets[i]);
                output.insert(start, (i + 1) + ". ");
            }
        }
    }
}
