/*
 * A float width and height, each optionally given by an expression that evaluate resolves against
 * named settings; a field without one keeps its literal value.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.framework.GapExpressionParser;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;

import java.util.HashMap;

public class GSize implements ExpressionData {
	public float width = 0.0f;
	public float height = 0.0f;
	public String expressionWidth = null;
	public String expressionHeight = null;

	public GSize() {}

	public GSize(float width, float height) {
		this.width    = width;
		this.height   = height;
		this.expressionWidth = null;
		this.expressionHeight = null;
	}

	/**
	 * Width and height stay 0 until evaluate replaces them, and a null expression leaves its field
	 * at 0.
	 */
	public GSize(String widthExpression, String heightExpression) {
		this.expressionWidth = widthExpression;
		this.expressionHeight = heightExpression;
	}

	@Override
	public void evaluate(HashMap<String, GapExpressionSetting> availData) {
		if (this.expressionWidth != null) {
			this.width = GapExpressionParser.parseExpression(this.expressionWidth, availData);
		}
		if (this.expressionHeight != null) {
			this.height = GapExpressionParser.parseExpression(this.expressionHeight, availData);
		}
	}
}
