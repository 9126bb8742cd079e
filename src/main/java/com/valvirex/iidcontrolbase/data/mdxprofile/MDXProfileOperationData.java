/*
 * Reads an operation from a GPML block: type and id strings, one MDXProfileLocationData per
 * "location" child, and one nested MDXProfileOperationData per "subfield" child. The constructor
 * calls itself for each subfield, so the whole subfield tree is built at once, as deep as the
 * blocks nest.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXProfileOperationData {
    private String type;
    private String ID;
    private ArrayList<MDXProfileLocationData> locations;

    private ArrayList<MDXProfileOperationData> subfields;

    public MDXProfileOperationData(GPMLFileBlock builder){
        type = builder.getString("type");
        ID = builder.getString("id");

        locations = new ArrayList<>();
        ArrayList<GPMLFileBlock> blocks = builder.getBlocks("location");
        for(GPMLFileBlock block : blocks){
            locations.add(new MDXProfileLocationData(block));
        }

        subfields = new ArrayList<>();
        ArrayList<GPMLFileBlock> subfieldsBlocks = builder.getBlocks("subfield");
        for(GPMLFileBlock subfieldsBlock : subfieldsBlocks){
            // Recursion ends at blocks with no "subfield" children. Depth follows the source
            // blocks, with no limit applied here.
            subfields.add(new MDXProfileOperationData(subfieldsBlock));
        }
    }

    public String getType() {
        return type;
    }

    public String getID() {
        return ID;
    }

    public ArrayList<MDXProfileLocationData> getLocations() {
        return locations;
    }

    public ArrayList<MDXProfileOperationData> getSubfields() {
        return subfields;
    }
}
