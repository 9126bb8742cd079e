/*
 * A 2D float point whose coordinates can each be tied to an expression string; evaluate recomputes
 * from the supplied settings each coordinate that has one and leaves the rest as literal values.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.framework.GapExpressionParser;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;

import java.util.HashMap;

public class GPoint implements ExpressionData {
	public float x = 0.0f;
	public float y = 0.0f;
	public String expressionX = null;
	public String expressionY = null;

	public GPoint() {}

	public GPoint(float x, float y) {
		this.x = x;
		this.y = y;
		this.expressionX = null;
		this.expressionY = null;
	}

	/**
	 * x and y stay 0 until evaluate runs.
	 */
	public GPoint(String xExpression, String yExpression) {
		this.expressionX = xExpression;
		this.expressionY = yExpression;
	}

	@Override
	public void evaluate(HashMap<String, GapExpressionSetting> availData) {
		if (this.expressionX != null) {
			this.x = GapExpressionParser.parseExpression(this.expressionX, availData);
		}
		if (this.expressionY != null) {
			this.y = GapExpressionParser.parseExpression(this.expressionY, availData);
		}
	}

	/**
	 * The copy shares the expression strings and keeps the current values, so it evaluates the
	 * same way.
	 */
	public GPoint getCopy() {
		GPoint ret = new GPoint(this.x, this.y);
		ret.expressionX = this.expressionX;
		ret.expressionY = this.expressionY;
		return ret;
	}

}
