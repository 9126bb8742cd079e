/*
 * Collects one MDXMessageTextData per "text" child of a GPML block, in block order. Each entry
 * carries only an integer text id.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXMessageMessageData {
    private ArrayList<MDXMessageTextData> texts;

    public MDXMessageMessageData(GPMLFileBlock builder){
        texts = new ArrayList<>();

        ArrayList<GPMLFileBlock> textBlock = builder.getBlocks("text");
        for(GPMLFileBlock textObject : textBlock){
            texts.add(new MDXMessageTextData(textObject));
        }
    }

    public ArrayList<MDXMessageTextData> getTexts() {
        return texts;
    }
}
