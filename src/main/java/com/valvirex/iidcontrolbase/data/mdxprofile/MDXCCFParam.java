/*
 * Holds one parameter read from a GPML block: an integer id from the "name" key and a mask string
 * from the "mask" key.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXCCFParam {
    private int nameId;
    private String mask;

    public MDXCCFParam(GPMLFileBlock builder){
        nameId = builder.getInt("name");
        mask = builder.getString("mask");
    }

    public int getNameId() {
        return nameId;
    }

    public String getMask() {
        return mask;
    }
}
