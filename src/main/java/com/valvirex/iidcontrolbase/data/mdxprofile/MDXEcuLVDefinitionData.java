/*
 * Holds the single "type" string read from a definition block, as attached to a sub-entry.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXEcuLVDefinitionData {
    String type;

    public MDXEcuLVDefinitionData(GPMLFileBlock builder){
        type = builder.getString("type");
    }

    public String getType() {
        return type;
    }
}
