/*
 * Holds the string under the "value" key of one "return" block, as listed by question and select
 * parts.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXMessageReturnData {
    private String value;

    public MDXMessageReturnData(GPMLFileBlock builder){
        value = builder.getString("value");
    }

    public String getValue() {
        return value;
    }
}
