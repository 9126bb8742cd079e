/*
 * Contract for types that evaluate themselves against a name-keyed GapExpressionSetting map.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;

import java.util.HashMap;

public interface ExpressionData {
    void evaluate(HashMap<String,GapExpressionSetting> settingsVariableMap);
}
