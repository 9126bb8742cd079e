/*
 * Reads a group from a GPML block. It takes integer bounds from "min" and "max", then builds one
 * MDXCCFParam per "parameter" child block, in the order the blocks are returned.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXCCFParamGroup {
    private int min;
    private int max;
    private ArrayList<MDXCCFParam> params;

    public MDXCCFParamGroup(GPMLFileBlock builder){
        min = builder.getInt("min");
        max = builder.getInt("max");
        params = new ArrayList<>();

        ArrayList<GPMLFileBlock> parametersBlocks = builder.getBlocks("parameter");
        for(GPMLFileBlock parameterBlock : parametersBlocks){
            params.add(new MDXCCFParam(parameterBlock));
        }
    }

    /**
     * Returns the field itself, not a copy, so a caller that adds or removes entries changes this
     * group.
     */
    public ArrayList<MDXCCFParam> getParams() {
        return params;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
