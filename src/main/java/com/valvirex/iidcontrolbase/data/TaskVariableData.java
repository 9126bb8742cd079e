/*
 * Holds one task variable: a numeric value clamped to a min/max range, and a string value. The
 * string is either stored directly, cut to a maximum length, or, for type "mask", kept as the raw
 * characters entered and rebuilt around the mask's literal characters. The mask placeholders are
 * '#' digits, '$' hex, '@' letters or digits, and '!' letters, digits or spaces. update() pushes
 * the variable to an attached view so the screen shows the new value.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.task.TaskViewInterface;

public class TaskVariableData {
	
	/**
	 * Mask categories that getMaskType returns.
	 */
	public static final int FIELD_MASK_HEX= 0;
	private static final int FIELD_MASK_NUM= 1;
	public static final int FIELD_MASK_ALPHA= 2;
	private static final int FIELD_MASK_ALPHA_WITH_CASE= 3;
	
	private int numericValue;
	private String stringValue;
	private String type;
	private String mask;
	/**
	 * In mask mode, holds only the characters typed at placeholder positions, without the mask's
	 * literal characters.
	 */
	private String dataWithoutMask= "";
	private int length;
	private int min;
	private int max;
	private TaskViewInterface view;
	
	public TaskVariableData(){
		this.numericValue=0;
		this.stringValue="";
		this.type="num";
		this.mask="";
		this.length=0;
		// The full int range as the default bounds, so setNumericValue does not clamp until setMin
		// or setMax narrows it.
		this.min=Integer.MIN_VALUE;
		this.max=Integer.MAX_VALUE;
		this.view= null;
	}
	
	/**
	 * Copies value, type, mask, length and bounds. The copy starts with no view and an empty
	 * dataWithoutMask.
	 */
	public TaskVariableData(TaskVariableData data){
		this.numericValue=data.numericValue;
		this.stringValue=data.stringValue;
		this.type=data.type;
		this.mask=data.mask;
		this.length=data.length;
		this.min=data.min;
		this.max=data.max;
	}
	
	public TaskViewInterface getView() {
	    return view;
	}
	
	public void setView(TaskViewInterface view)  {
		this.view = view;
	}
	
	
	public int getNumericValue() {
	    return this.numericValue;
	}
	
	public void setNumericValue(int value) {
		// Clamps to the current bounds: with min 0 and max 10, setting 15 stores 10 and setting -3
		// stores 0.
		if(value<this.min)
		{
			this.numericValue=this.min;
		}
		else
		{
			if(value>this.max)
			{
				this.numericValue=this.max;
			}
			else
			{
				this.numericValue=value;
			}
		}
	}
	
	public String getStringValue() {
	    String result;
	    
	    // Walks the mask and puts the next stored character at each placeholder, copying literal
	    // characters as they are. When the stored characters run out, the remaining placeholders
	    // add nothing, but literals still appear. With mask "##:##" and stored "123" the result is
	    // "12:3".
	    if(this.type.equalsIgnoreCase("mask"))
	    {
	    	result="";
	    	int pos=0;
	    	for(int index=0;index<this.mask.length();index++)
	    	{
	    		String letter= this.mask.substring(index, index+1);
	    		if(this.isSpecialChar(letter))
	    		{
	    			if(pos<this.dataWithoutMask.length())
	    			{
	    				result+= this.dataWithoutMask.substring(pos, ++pos);
	    			}
	    		}
	    		else
	    		{
	    			result+=letter;
	    		}
	    	}
	    	
	    }
	    else
	    {
	    	result=this.stringValue;
	    }
	    
	    return result;
	}
	
	public void setStringValue(String value) {
		// Pairs each input character with the mask character at the same index and keeps only
		// input at placeholder positions that passes isValidSpecialChar. Input at literal
		// positions is ignored, and rejected characters are dropped without a gap. With mask
		// "##:##", input "12:34" stores "1234", while "1a:34" stores "134". The value must not be
		// null.
		if(this.type.equalsIgnoreCase("mask"))
		{
			String c, c2;
			this.dataWithoutMask="";
			for(int index=0;index<value.length() && index<this.mask.length();index++)
			{
				c=this.mask.substring(index, index+1);
				c2= value.substring(index, index+1);
				
				if(this.isSpecialChar(c))
				{
					if(this.isValidSpecialChar(c2, c))
						this.dataWithoutMask+=c2;
				}
			}
		}
		else
		{
			// Outside mask mode, text longer than a non-zero length is cut to that length unless
			// the type is "num". For example, length 3 turns "abcdef" into "abc".
			if(this.length!=0 && value.length()>this.length && !this.type.equalsIgnoreCase("num"))
			{
				this.stringValue=value.substring(0, this.length);
			}
			else
			{
				this.stringValue=value;
			}
		}
	}
	
	public String getDataWithoutMask() {
	    return dataWithoutMask;
	}
	
	public void setDataWithoutMask(String data){
		this.dataWithoutMask=data;
	}
	
	public String getType() {
	    return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getMask() {
	    return mask;
	}
	
	public void setMask(String mask) {
		this.mask = mask;
	}
	
	public int getLength() {
	    return length;
	}
	
	public void setLength(int length) {
		this.length = length;
		// Applies the same cut to the text already stored, so shortening the length also shortens
		// the current value.
		if(length!=0 && this.stringValue.length()>length && !this.type.equalsIgnoreCase("num"))
		{
			this.stringValue=this.stringValue.substring(0, this.length);
		}
	}
	
	public int getMin() {
	    return min;
	}
	
	public void setMin(int min) {
		this.min = min;
		// Raising the minimum pulls the current value up to it at once, and setMax below does the
		// same from above.
		if(this.numericValue<this.min)
		{
			this.numericValue=this.min;
		}
	}
	
	public int getMax() {
	    return max;
	}
	
	public void setMax(int max) {
		this.max = max;
		if(this.numericValue>this.max)
		{
			this.numericValue=this.max;
		}
	}
	
	public String strippedMaskFromOffset(int offset)
	{
		// Removes every placeholder character from the mask from offset on, leaving only literals,
		// so "##:##" at offset 2 gives ":". The '$' is escaped because replaceAll treats its
		// argument as a regular expression.
		return this.mask.substring(offset).replaceAll("#", "").replaceAll("@", "").replaceAll("\\$", "").replaceAll("!", "");
	}
	
	public int getMaskType()
	{
		// Later checks override earlier ones, so the order of precedence is '!', then '@', then
		// '$', then '#'. A mask with "#" and "$" yields FIELD_MASK_HEX, and a mask with no
		// placeholder yields FIELD_MASK_ALPHA_WITH_CASE.
		int result= this.mask.contains("#")? FIELD_MASK_NUM : FIELD_MASK_ALPHA_WITH_CASE;
		result= this.mask.contains("$")? FIELD_MASK_HEX : result;
		result= this.mask.contains("@")? FIELD_MASK_ALPHA : result;
		result= this.mask.contains("!")? FIELD_MASK_ALPHA_WITH_CASE : result;
		return result;
	}
	
	public boolean isSpecialChar(String c)
	{
		return (c.equalsIgnoreCase("#"))
				|| (c.equalsIgnoreCase("$"))
				|| (c.equalsIgnoreCase("@"))
				|| (c.equalsIgnoreCase("!"));
	}
	
	public boolean isValidSpecialChar(String input, String c)
	{
		boolean result= false;
		// The input is uppercased first, so '$' also accepts lowercase hex and '@' accepts letters
		// in either case. A mask character that is not a placeholder always gives false.
		input=input.toUpperCase();
		if(c.equalsIgnoreCase("#"))
		{
			result=input.matches("[0-9]+");
		}
		else
		{
			if(c.equalsIgnoreCase("$"))
			{
				result=input.matches("[0-9A-F]+");
			}
			else
			{
				if(c.equalsIgnoreCase("@"))
				{
					result=input.matches("[0-9A-Z]+");
				}
				else
				{
					if(c.equalsIgnoreCase("!"))
					{
						result=input.matches("([0-9A-Za-z]| )+");
					}
				}
			}
		}
		return result;
			
	}

	/**
	 * Does nothing when no view is attached.
	 */
	public void update(){
		if(this.view!=null)
		{
			view.varUpdated(this);
		}
	}
}
