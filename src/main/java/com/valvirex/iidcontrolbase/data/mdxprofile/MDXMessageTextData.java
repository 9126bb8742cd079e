/*
 * Holds one integer text id read from the "text" key. The zero initializer is always overwritten
 * by the constructor.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXMessageTextData {
    private int textId = 0;

    public MDXMessageTextData(GPMLFileBlock builder){
        textId = builder.getInt("text");
    }

    public int getTextId() {
        return textId;
    }
}
