/*
 * Reads a sub-entry: an id string, integer "msb" and "lsb" values, and an optional definition from
 * the first "definition" child.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXEcuSubLVData {
    String id;
    int msb;
    int lsb;
    MDXEcuLVDefinitionData definition;

    public MDXEcuSubLVData(GPMLFileBlock builder){
        id = builder.getString("id");
        msb = builder.getInt("msb");
        lsb = builder.getInt("lsb");

        GPMLFileBlock definitionBlock = builder.getFirstBlock("definition");
        // If there is no definition child, definition stays null, so callers of getDefinition must
        // check for null.
        if(definitionBlock != null){
            definition = new MDXEcuLVDefinitionData(definitionBlock);
        }
    }

    public String getId() {
        return id;
    }

    public int getLsb() {
        return lsb;
    }

    public int getMsb() {
        return msb;
    }

    public MDXEcuLVDefinitionData getDefinition() {
        return definition;
    }
}
