/*
 * Holds a parameter name string and one MDXProfileOperationData per "subfield" child. Each
 * subfield brings its own locations and nested subfields, so one parameter can carry a whole tree
 * of operations.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXProfileParameterData {
    private String parameter;

    private ArrayList<MDXProfileOperationData> subfields;

    public MDXProfileParameterData(GPMLFileBlock builder){
        parameter = builder.getString("parameter");

        subfields = new ArrayList<>();
        ArrayList<GPMLFileBlock> subfieldsBlocks = builder.getBlocks("subfield");
        for(GPMLFileBlock subfieldsBlock : subfieldsBlocks){
            subfields.add(new MDXProfileOperationData(subfieldsBlock));
        }
    }
}
