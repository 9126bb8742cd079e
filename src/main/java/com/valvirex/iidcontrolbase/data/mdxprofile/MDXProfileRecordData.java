/*
 * Built from one option or result block of a profile object. It creates one MDXProfileLocationData
 * per "location" child and one MDXProfileParameterData per "parameter" child, each list in block
 * order.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXProfileRecordData {
    private ArrayList<MDXProfileLocationData> locations;
    private ArrayList<MDXProfileParameterData> parameters;

    public MDXProfileRecordData(GPMLFileBlock recordOption){
        locations = new ArrayList<>();
        ArrayList<GPMLFileBlock> locationsBlocks = recordOption.getBlocks("location");
        for(GPMLFileBlock locationBlock : locationsBlocks){
            locations.add(new MDXProfileLocationData(locationBlock));
        }

        parameters = new ArrayList<>();
        ArrayList<GPMLFileBlock> parametersBlocks = recordOption.getBlocks("parameter");
        // Each parameter in turn builds its subfield operations, so a single record can hold a
        // deep tree.
        for (GPMLFileBlock parametersBlock : parametersBlocks){
            parameters.add(new MDXProfileParameterData(parametersBlock));
        }
    }
}
