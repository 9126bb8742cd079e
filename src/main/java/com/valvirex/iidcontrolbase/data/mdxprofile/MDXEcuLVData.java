/*
 * Reads a value layout from a GPML block: position and type strings, an integer size, and one
 * MDXEcuSubLVData per "subdid" child, kept in block order.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXEcuLVData {
    String pos;
    int size;
    String type;
    ArrayList<MDXEcuSubLVData> subdids;

    public MDXEcuLVData(GPMLFileBlock builder){
        pos = builder.getString("pos");
        size = builder.getInt("size");
        type = builder.getString("type");

        subdids = new ArrayList<>();
        ArrayList<GPMLFileBlock> subdidBlocks = builder.getBlocks("subdid");

        // Each sub-entry also parses its own optional "definition" child, so building this object
        // builds the whole subtree at once.
        for(GPMLFileBlock subdidBlock : subdidBlocks){
            subdids.add(new MDXEcuSubLVData(subdidBlock));
        }
    }

    public String getPos() {
        return pos;
    }

    public int getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public ArrayList<MDXEcuSubLVData> getSubdids() {
        return subdids;
    }
}
