/*
 * Reads a select part with the same shape as MDXMessageQuestionData: texts from "text" children
 * and return values from "return" children, each in block order.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXMessageSelectData {
    private ArrayList<MDXMessageTextData> texts;
    private ArrayList<MDXMessageReturnData> returns;

    public MDXMessageSelectData(GPMLFileBlock builder){
        texts = new ArrayList<>();

        ArrayList<GPMLFileBlock> textBlock = builder.getBlocks("text");
        for(GPMLFileBlock textObject : textBlock){
            texts.add(new MDXMessageTextData(textObject));
        }

        returns = new ArrayList<>();

        // Counts need not match. A block with three texts and two returns keeps both lists exactly
        // as read.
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
