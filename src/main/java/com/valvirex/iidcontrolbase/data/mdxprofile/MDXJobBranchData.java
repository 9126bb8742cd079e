/*
 * Holds one branch of a job as read from a GPML block. It keeps value, stored name, operator,
 * result and result type as strings, plus the integer under the "goto" key.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXJobBranchData {
    String value;
    String storedName;
    String operator;
    String result;
    String resultType;
    int gotoInt;

    public MDXJobBranchData(GPMLFileBlock builder){
        value = builder.getString("value");
        storedName = builder.getString("stored_name");
        operator = builder.getString("operator");
        result = builder.getString("result");
        resultType = builder.getString("result_type");
        // The field is stored as gotoInt because goto is a reserved word in Java and cannot name a
        // field.
        gotoInt = builder.getInt("goto");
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

    public String getResult() {
        return result;
    }

    public String getResultType() {
        return resultType;
    }

    public int getGotoInt() {
        return gotoInt;
    }
}
