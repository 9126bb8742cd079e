/*
 * Reads a question as two lists from a GPML block: one MDXMessageTextData per "text" child and one
 * MDXMessageReturnData per "return" child, each kept in block order.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXMessageQuestionData {
    private ArrayList<MDXMessageTextData> texts;
    private ArrayList<MDXMessageReturnData> returns;

    public MDXMessageQuestionData(GPMLFileBlock builder){
        texts = new ArrayList<>();

        ArrayList<GPMLFileBlock> textBlock = builder.getBlocks("text");
        for(GPMLFileBlock textObject : textBlock){
            texts.add(new MDXMessageTextData(textObject));
        }

        returns = new ArrayList<>();

        // The two lists are not paired by index, and nothing here requires texts and returns to
        // have the same length.
        ArrayList<GPMLFileBlock> returnBlock = builder.getBlocks("return");
        for(GPMLFileBlock returnObject : returnBlock){
            returns.add(new MDXMessageReturnData(returnObject));
        }
    }

    public ArrayList<MDXMessageTextData> getTexts() {
        return texts;
    }

    public ArrayList<MDXMessageReturnData> getReturns() {
        return returns;
    }
}
