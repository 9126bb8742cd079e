/*
 * Reads one job from a GPML block: type and function name strings, an integer operation type and
 * target, then two child lists. Every "expression" child becomes an MDXJobExpressionData and every
 * "branch" child becomes an MDXJobBranchData, each list in block order.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXJobData {
    private String type;
    private int operationType;
    private int target;
    private String funcName;
    private ArrayList<MDXJobExpressionData> expressions;
    private ArrayList<MDXJobBranchData> branches;

    public MDXJobData(GPMLFileBlock builder){
        type = builder.getString("type");
        operationType = builder.getInt("operation_type");
        target = builder.getInt("target");
        funcName = builder.getString("funcName");

        expressions = new ArrayList<>();
        // Expressions and branches are read into separate lists, so their interleaving in the
        // source block is lost. Only the order within each kind survives.
        ArrayList<GPMLFileBlock> expressionsBlocks = builder.getBlocks("expression");
        for(GPMLFileBlock expressionBlock : expressionsBlocks){
            expressions.add(new MDXJobExpressionData(expressionBlock));
        }

        branches = new ArrayList<>();
        ArrayList<GPMLFileBlock> branchesBlocks = builder.getBlocks("branch");
        for(GPMLFileBlock branchBlock : branchesBlocks){
            branches.add(new MDXJobBranchData(branchBlock));
        }
    }

    public String getType() {
        return type;
    }

    public int getOperationType() {
        return operationType;
    }

    public int getTarget() {
        return target;
    }

    public String getFuncName() {
        return funcName;
    }

    public ArrayList<MDXJobExpressionData> getExpressions() {
        return expressions;
    }

    public ArrayList<MDXJobBranchData> getBranches() {
        return branches;
    }
}
