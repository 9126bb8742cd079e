/*
 * Formats list tags while Android's Html builds text from markup. Each tag passed to handleTag
 * adds a newline, ul and ol record which kind of list is open, and an opening li adds a
 * tab-and-bullet prefix under ul or a number and ". " under ol. The fields keep this state between
 * calls.
 */
package com.valvirex.iidcontrolbase.framework;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class MyTagHandler implements Html.TagHandler {
    private boolean first = true;
    private String parent = null;
    private int index = 1;

    @Override
    public void handleTag(final boolean opening, final String tag,
                          final Editable output, final XMLReader xmlReader) {
        output.append("\n");
        if (tag.equals("ul")) {
            parent = "ul";
        } else if (tag.equals("ol")) {
            parent = "ol";
            index = 1;
        }

        // An li must come after a ul or ol tag, because parent starts null and parent.equals needs
        // it set.
        if (tag.equals("li")) {
            if (opening) {
                if (parent.equals("ul")) {
                    if (first) {
                        output.append("\t\u2022" + "\t\t");
                    } else {
                        first = true;
                    }
                } else {
                    if (first) {
                        // For the second li of an ol this appends "\n\t2. ".
                        output.append("\n\t").append(String.valueOf(index)).append(". ");
                        first = true;
                        // index is reset at each ol tag, so every list numbers from one.
                        index = index + 1;
                    } else {
                        first = true;
                    }
                }
            }
        }
        if (tag.equals("ul") && !opening) {
            output.append("\n");
        }
    }
}
