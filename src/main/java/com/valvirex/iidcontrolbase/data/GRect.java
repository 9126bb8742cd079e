/*
 * A float rectangle whose x, y, width and height can each come from an expression string that
 * evaluate resolves against named settings; fields without an expression keep their literal
 * values.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.framework.GapExpressionParser;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;

import java.util.HashMap;

public class GRect implements ExpressionData{

	public float x =  0.0f;
	public float y = 0.0f;
	public float width = 0.0f;
	public float height = 0.0f;
	public String expressionX = null;
	public String expressionY = null;
	public String expressionWidth = null;
	public String expressionHeight = null;

	public GRect() {}

	/**
	 * All four numbers stay 0 until evaluate runs, and a null expression leaves its field at 0.
	 */
	public GRect(String xExpression, String yExpression, String widthExpression, String heightExpression) {
		this.expressionX = xExpression;
		this.expressionY = yExpression;
		this.expressionWidth = widthExpression;
		this.expressionHeight = heightExpression;
	}

	public GRect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	    this.expressionX = null;
	    this.expressionY = null;
	    this.expressionWidth = null;
	    this.expressionHeight = null;
	}

	@Override
	public void evaluate(HashMap<String, GapExpressionSetting> availData) {
		// Each field is resolved on its own, so a rectangle can mix fixed and computed values, for
		// example a fixed x of 10 with a width taken from an expression.
		if (this.expressionX != null) {
			this.x = GapExpressionParser.parseExpression(this.expressionX, availData);
		}
		if (this.expressionY != null) {
			this.y = GapExpressionParser.parseExpression(this.expressionY, availData);
		}
		if (this.expressionWidth != null) {
			this.width = GapExpressionParser.parseExpression(this.expressionWidth, availData);
		}
		if (this.expressionHeight != null) {
			this.height = GapExpressionParser.parseExpression(this.expressionHeight, availData);
		}
	}


}
