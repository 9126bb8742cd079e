/*
 * Holds one job expression read from a GPML block: value, stored name, operator and result type,
 * all kept as strings. It has the same shape as MDXJobBranchData without the result and "goto"
 * fields.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXJobExpressionData {
    String value;
    String storedName;
    String operator;
    String resultType;

    public MDXJobExpressionData(GPMLFileBlock builder){
        value = builder.getString("value");
        storedName = builder.getString("stored_name");
        operator = builder.getString("operator");
        resultType = builder.getString("result_type");
    }

    public String getOperator() {
        return operator;
    }

    public String getStoredName() {
        return storedName;
    }

    public String getValue() {
        return value;
    }

    public String getResultType() {
        return resultType;
    }
}
