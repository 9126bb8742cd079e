/*
 * Holds a location as two strings, a "type" and a "value", read from one GPML block. Operations
 * and records both use it.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXProfileLocationData{
    private String type;
    private String value;

    public MDXProfileLocationData(GPMLFileBlock builder){
        type = builder.getString("type");
        value = builder.getString("value");
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
