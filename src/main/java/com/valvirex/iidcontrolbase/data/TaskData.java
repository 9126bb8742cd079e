/*
 * Holds one task screen's parsed definition and runtime state: its fields, variables, buttons,
 * labels, images, actions, colors, layouts and localized strings, plus warning and next-task
 * flags. Collection getters hand out the live lists and maps, so callers fill and edit them in
 * place. getVariableForName turns a name from a task script into a TaskVariableData by keyword or
 * by first-character prefix. It uses convertedString for '@' text, and convertedString picks a
 * language variant from the device locale. layoutForModel picks a layout list by device class and
 * orientation, falling back step by step to a shared one.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.res.Configuration;

import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.task.TaskViewInterface;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TaskData {

	private int  id= 0;
	private String help= "";
	private String title= "";
	private ArrayList<String> abortButtonTitleStack= new ArrayList<String>();
	private ArrayList<String> sendButtonTitleStack= new ArrayList<String>();
	private ArrayList<String> abortButtonActionStack= new ArrayList<String>();
	private ArrayList<String> sendButtonActionStack= new ArrayList<String>();
	private ArrayList<String> layoutStack= new ArrayList<String>();
	private ArrayList<String> backActionStack= new ArrayList<String>();
	private ArrayList<Object> views= new ArrayList<Object>();
	private HashMap<String, TaskVariableData>  vars= new HashMap<String, TaskVariableData>();
	private HashMap<String, TaskColorData>  colors= new HashMap<String, TaskColorData>();
    private HashMap<String, TaskFieldData>  fields= new HashMap<String, TaskFieldData>();
    private ArrayList<TaskFieldData> fieldsArray= new ArrayList<TaskFieldData>();
	private HashMap<String, TaskImageData>  images= new HashMap<String, TaskImageData>();
	private HashMap<String, TaskActionData>  actions= new HashMap<String, TaskActionData>();
	private HashMap<String, TaskButtonData>  buttons= new HashMap<String, TaskButtonData>();
	private HashMap<String, ArrayList<FieldLayoutData>> layouts= new HashMap<String, ArrayList<FieldLayoutData>>();
	private int layoutIndex;
	private HashMap<String, TaskLabelData> labels= new HashMap<String, TaskLabelData>();
	private ArrayList<String> messages= new ArrayList<String>();	
	/**
	 * Stays null until setStrings is called, and convertedString reads it whenever it gets a
	 * non-null key.
	 */
	private HashMap<String, LanguageString> strings;
	private ArrayList<FieldDefinitionData> dataTypes= new ArrayList<FieldDefinitionData>();
	/**
	 * Read back by script code under the name "result" in getVariableForName.
	 */
	private int warningResult= 0;
    private String nextWarningAction= "";
    private int nextWarningType= 0;
	private String nextWarningText= "";
	private boolean nextWarningPending;
    private boolean nextTaskPending;
    private boolean nextTaskOngoing;
	private boolean isOld= false;
	

	
	
    public ArrayList<String> getMessages() {
        return messages;
    }
    
    public void setIsOld(boolean isOld){
    	this.isOld= isOld;
    } 
    
    public boolean isOld(){
    	return this.isOld;
    }

   public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    

   

    public ArrayList<String> getAbortButtonTitleStack() {
    	return abortButtonTitleStack;
    }

    public ArrayList<String> getSendButtonTitleStack() {
    	return sendButtonTitleStack;
    }
    
    public ArrayList<String> getAbortButtonActionStack() {
    	return abortButtonActionStack;
    }

    public ArrayList<String> getSendButtonActionStack() {
    	return sendButtonActionStack;
    }
    
    public ArrayList<String> getLayoutStack() {
    	return layoutStack;
    }
    
    public ArrayList<String> getBackActionStack() {
    	return backActionStack;
    }
    
    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public ArrayList<FieldDefinitionData> getDataTypes() {
        return dataTypes;
    }
 
    public HashMap<String, TaskActionData>  getActions() {
        return actions;
    }
    
    public HashMap<String, TaskFieldData>  getFields() {
        return fields;
    }
    
    public ArrayList<TaskFieldData> getFieldsArray() {
        return fieldsArray;
    }

    public HashMap<String, TaskImageData>  getImages() {
        return images;
    }
    
    public HashMap<String, TaskLabelData>  getLabels() {
        return labels;
    }
    
    public HashMap<String, TaskButtonData>  getButtons() {
    	return buttons;
    }
    
    public ArrayList<Object>  getViews() {
    	return views;
    }

    public HashMap<String, ArrayList<FieldLayoutData>>  getLayouts() {
    	return layouts;
    }
    
    public void setLayouts( HashMap<String, ArrayList<FieldLayoutData>> layouts) {
    	this.layouts= layouts;
    }
    

    public HashMap<String, TaskColorData>  getColors() {
        return colors;
    }
 
    public HashMap<String, TaskVariableData>  getVars() {
        return vars;
    }
    
    public int getLayoutIndex(){
    	return layoutIndex;
    }

    public void setLayoutIndex(int layoutIndex){
    	this.layoutIndex= layoutIndex;
    }
    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public HashMap<String, LanguageString> getStrings(){
    	return strings;
    }
    
    public void setStrings(HashMap<String, LanguageString> strings){
    	this.strings= strings;
    }
    
    public int getWarningResult(){
        return warningResult;
    }
    
    public void setWarningResult(int result){
        this.warningResult= result;
    }
    
    
    public String getNextWarningAction() {
        return nextWarningAction;
    }


    public void setNextWarningAction(String nextWarningAction) {
        this.nextWarningAction = nextWarningAction;
    }


    public int getNextWarningType() {
        return nextWarningType;
    }


    public void setNextWarningType(int nextWarningType) {
        this.nextWarningType = nextWarningType;
    }


    public String getNextWarningText() {
    	return nextWarningText;
    }

    
    public void setNextWarningText(String nextWarningText) {
    	this.nextWarningText = nextWarningText;
    }
    
    
    public boolean isNextWarningPending()
    {
    	return this.nextWarningPending;
    }
    
    public void setNextWarningPending(boolean isPending)
    {
    	this.nextWarningPending= isPending;
    }
    
    
    public boolean isNextTaskPending()
    {
    	return this.nextTaskPending;
    }
    
    public void setNextTaskPending(boolean isPending)
    {
    	this.nextTaskPending= isPending;
    }

    public boolean isNextTaskOngoing()
    {
    	return this.nextTaskOngoing;
    }
    
    public void setNextTaskOngoing(boolean isOngoing)
    {
    	this.nextTaskOngoing= isOngoing;
    }

    
    
    // Resolves a variable by its name prefix: f=field, v=variable, i=integer literal, b=button, l=label, @=localized text
    public TaskVariableData getVariableForName(String name, TaskViewInterface interf){
    	// Fields, variables, buttons and labels are looked up in the model's current task, while
    	// the id, the warning result and localized text come from this instance.
    	TaskVariableData data;
    	TaskData taskData= CarDataModel.getSharedInstance().getCurrentTask();
    	
        // Fixed keywords are tested before the prefix letters because "false" starts with 'f' and
        // would otherwise be looked up as a field. The name must be non-empty, since the prefix
        // tests call charAt(0).
        if(name.equals("taskid")) {
        	data= new TaskVariableData();
            data.setNumericValue(this.id);
            data.setStringValue(String.valueOf(this.id));
            return data;
        }
            
        if(name.equals("true"))
        {
        	data= new TaskVariableData();
            data.setNumericValue(1);
            data.setStringValue(name);
            return data;
        }
        
        if(name.equals("false"))
        {
        	data=new TaskVariableData();
            data.setNumericValue(0);
            data.setStringValue(name);
            return data;
        }
        
        if(name.equals("result"))
        {
        	data= new TaskVariableData();
            data.setNumericValue(this.warningResult);
            data.setStringValue(String.valueOf(this.warningResult));
            return data;
        }

        if(name.equalsIgnoreCase("vNeedFix"))
        {
            
        }
        // A field, button or label name with no matching entry falls through to the final return
        // null. A 'v' name returns the map lookup directly, which is also null when absent.
        if(name.charAt(0)=='f')
        {
            Object field= taskData.getFields().get(name);
            if(field!=null)
            {
                return ((TaskFieldData)field).getVar();
            }
        }
        else
        {
            if(name.charAt(0)=='v')
            {
                return taskData.getVars().get(name);
            }
            else
            {
                if(name.charAt(0)=='i')
                {
                	// Builds a numeric literal from the digits after the prefix, so "i42" yields
                	// numeric value 42 without touching any stored variable.
                	data= new TaskVariableData();
                    data.setLength(1);
                    data.setType("num");
                    data.setNumericValue(GlobalFunctions.tryParseInt(name.substring(1)));
                    return data;
                }
                else
                {
                    if(name.charAt(0)=='b')
                    {
                        Object button= taskData.getButtons().get(name);
                        if(button!=null)
                        {
                            return ((TaskButtonData)button).getVar();
                        }
                    }
                    else
                    {
                        if(name.charAt(0)=='l')
                        {
                            Object label= taskData.getLabels().get(name);
                            if(label!=null)
                            {
                                return ((TaskLabelData) label).getVar();
                            }
                        }
                        else
                        {
                            // "self" is tested after the 'l' prefix and before '@', so it resolves
                            // to the calling view's own variable.
                            if(name.equalsIgnoreCase("self"))
                            {
                                return interf.getVar();
                            }
                            else
                            {
                                if(name.charAt(0)=='@')
                                {
                                	data= new TaskVariableData();
                                    data.setType("text");
                                    // The extra newline replacement covers keys with no entry in
                                    // strings: convertedString then returns the key unchanged, so
                                    // "@Line1\nLine2" still gets a real line break.
                                    data.setStringValue(this.convertedString(name.substring(1)).replace("\\n", "\n"));
                                    return data;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Tablets and phablets use the "pad" keys and every other model uses "phone". The
     * orientation-specific key is tried first, then the plain key, then "universal", and null is
     * returned when none exists. For example, a phone in portrait with only "phone" and
     * "universal" defined gets "phone". An orientation that is neither landscape nor portrait
     * skips straight to the plain key.
     */
    public ArrayList<FieldLayoutData> layoutForModel( BaseModel model, int orientation){
    	if(model== BaseModel.TABLET || model==BaseModel.PHABLET)
    	{
    		if(orientation==Configuration.ORIENTATION_LANDSCAPE)
    		{
    			if(layouts.get("pad_landscape")!=null)
    				return layouts.get("pad_landscape");
    		}
    		else
    		{
    			if(orientation==Configuration.ORIENTATION_PORTRAIT) 
    			{
    				if(layouts.get("pad_portrait")!=null)
        				return layouts.get("pad_portrait");
    			}
    		}
    		
    		if(layouts.get("pad")!=null)
    			return layouts.get("pad");
    	}
    	else
    	{
    		if(orientation==Configuration.ORIENTATION_LANDSCAPE)
    		{
    			if(layouts.get("phone_landscape")!=null)
    				return layouts.get("phone_landscape");
    		}
    		else
    		{
    			if(orientation==Configuration.ORIENTATION_PORTRAIT)
    			{
    				if(layouts.get("phone_portrait")!=null)
        				return layouts.get("phone_portrait");
    			}
    		}
    		
    		if(layouts.get("phone")!=null)
    			return layouts.get("phone");
    	}
    	
    	if(layouts.get("universal")!=null)
			return layouts.get("universal");
    	
    	return null;
    } 
    
    /**
     * A null key gives null, and a key missing from strings comes back unchanged. For a found key,
     * the French or German text is used when the default locale's language matches and that
     * variant is set; otherwise English is used, and an empty string if English is null too. So a
     * German device whose entry has no German text gets the English text.
     */
    public String convertedString( String key){

    	
    	if(key==null)return null;
    	
		String s= key;
    	if(strings.containsKey(key))
    	{
    		LanguageString l = strings.get(key);
    		Locale cur = Locale.getDefault();
    		String language= cur.getLanguage();
    		s= "";
    		if(language.equals("fr") && l.getFr()!=null)
    		{
    			s=l.getFr();
    		}
    		else
    		{
    			if(language.equals("de") && l.getDe()!=null)
    			{
    				s=l.getDe();
    			}
    			else
    			{
    				if(l.getEn()!=null)
    					s=l.getEn();
    			}
    		}
    		// The stored text holds literal backslash escapes, and these replacements turn "\n"
    		// and "\t" into real newline and tab characters.
    		s= s.replace("\\n", "\n");
    		s= s.replace("\\t", "\t");
    	}
    		
    	return s;
    }
    

}
