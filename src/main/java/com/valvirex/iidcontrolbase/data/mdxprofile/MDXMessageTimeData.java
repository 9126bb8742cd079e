/*
 * Reads a timed message part from a GPML block: an integer "duration", the "confirm_end" value
 * kept as a string, and one MDXMessageTextData per "text" child in block order.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXMessageTimeData {
    int duration;
    String confirmsEnd;
    ArrayList<MDXMessageTextData> texts;

    public MDXMessageTimeData(GPMLFileBlock builder){
        duration = builder.getInt("duration");
        // The value stays a string, so callers must parse any flag it holds.
        confirmsEnd = builder.getString("confirm_end");

        texts = new ArrayList<>();
        ArrayList<GPMLFileBlock> textsBlocks = builder.getBlocks("text");

        for(GPMLFileBlock textBlock : textsBlocks){
            texts.add(new MDXMessageTextData(textBlock));
        }
    }

    public int getDuration() {
        return duration;
    }

    public String getConfirmsEnd() {
        return confirmsEnd;
    }

    public ArrayList<MDXMessageTextData> getTexts() {
        return texts;
    }
}
