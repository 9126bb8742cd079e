package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.framework.GapExpressionParser;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;

import java.util.HashMap;

// Holds a number, optionally resolved from an expression and saved for later use.
public class NumberData implements ExpressionData {
    public String expression;
    public float number;

    public NumberData(float number) {
        this.number = number;
        this.expression = null;
    }

    public NumberData(String expression) {
        // number stays 0 until evaluate() is called.
        this.expression = expression;
    }

    // Evaluate the expression using the provided settings
    @Override
    public void evaluate(HashMap<String, GapExpressionSetting> settings) {
        // A literal built from a float has no expression and is never overwritten. An expression
        // is re-evaluated on every call, using the settings passed in.
        if (expression != null)
            number = GapExpressionParser.parseExpression(expression, settings);
    }
}
