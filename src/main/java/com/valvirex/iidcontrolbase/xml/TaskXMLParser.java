/*
 * Turns an XML task document, read from a string with a pull parser, into TaskData objects and
 * layout groups that it appends to the shared CarDataModel. parseXML finds each root tasks element
 * and hands it to readTasks, which dispatches task, layouts and strings sections; each reader
 * loops on parser.next() until its own end tag, passes known child tags to a nested reader and
 * skips the rest. The readers share state through fields: readTask installs currentTask,
 * currentStrings and a cleared currentVarDef, and the field, var, action and type readers under it
 * write into them. After all sections are read, tasks without a layout stack are linked to a
 * layout group by index.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.FieldDefinitionData;
import com.valvirex.iidcontrolbase.data.FieldLayoutData;
import com.valvirex.iidcontrolbase.data.LanguageString;
import com.valvirex.iidcontrolbase.data.TaskActionData;
import com.valvirex.iidcontrolbase.data.TaskButtonData;
import com.valvirex.iidcontrolbase.data.TaskColorData;
import com.valvirex.iidcontrolbase.data.TaskCommandData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TaskFieldData;
import com.valvirex.iidcontrolbase.data.TaskImageData;
import com.valvirex.iidcontrolbase.data.TaskLabelData;
import com.valvirex.iidcontrolbase.data.TaskVariableData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

// Parses a <tasks> document (task, layouts and strings sections) into the CarDataModel.
public class TaskXMLParser extends GapXMLParser {
	// temp references
	private  TaskData currentTask = new TaskData();
	
	/**
	 * Variable definitions of the task being read, in the order their dtype (with a type) and
	 * vtype elements appear. The vtype attributes of fields, buttons and vars are positions in
	 * this list, so definitions must come before the elements that use them; readTask clears it
	 * for each task.
	 */
	private ArrayList<TaskVariableData> currentVarDef = new ArrayList<TaskVariableData>();	
	/**
	 * Elements of the layout being read; readLayout replaces it for each layout and files it in
	 * layoutGroup under the layout id.
	 */
	private ArrayList<FieldLayoutData> currentLayout = new ArrayList<FieldLayoutData>();
	/**
	 * One layouts section: the key "title" holds the converted title string and each layout id
	 * holds its element list, so values are of mixed types.
	 */
	private HashMap layoutGroup = new HashMap();
	/**
	 * String table of the task being read; readTask gives this same map to the task through
	 * setStrings, and readString adds entries to whatever map this field holds.
	 */
	private HashMap<String, LanguageString> currentStrings;
	
	@Override
	public boolean parseXML(String xml) {
		// Clear data from the previous entry
		CarDataModel.getSharedInstance().getTasks().clear();
		// Clearing both shared lists first makes a new parse replace the earlier tasks and layout
		// groups instead of adding to them.
		CarDataModel.getSharedInstance().getTaskLayouts().clear();
		currentVarDef = new ArrayList<TaskVariableData>();
		
		
		boolean ok = true;
		try {
			StringReader reader = new StringReader(xml);
			// With namespace processing off, getName gives the tag exactly as written, and
			// attributes are looked up by plain name with a null namespace.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);

			// Only root-level tasks elements are read; every other start tag here is skipped along
			// with its content.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// Because of the short-circuit, once ok is false a later tasks element is not
				// handed to readTasks.
				if (name.equals("tasks")) {if (!ok || !readTasks()) ok = false;}
				else {
					skip();
				}
			}
            
            // make sure all the tasks have proper layouts linked up.
            // if a layout is still missing then grab parse order layout     
            for (TaskData task : CarDataModel.getSharedInstance().getTasks()) {
                // A task whose layout stack is still empty gets the layout group at its layout
                // index, and that index is pushed as a string. For example, layouts="1" picks the
                // second layouts section in document order and leaves the stack as ["1"]. An index
                // past the end of the list throws, and the catch below turns that into a false
                // result.
                if (task.getLayoutStack().size() == 0) {
                    task.setLayouts(CarDataModel.getSharedInstance().getTaskLayouts().get(task.getLayoutIndex()));
                    task.getLayoutStack().add(Integer.toString(task.getLayoutIndex()));
                }
            }
		} catch (Exception ex) {
			// Any exception in the loop or the linking pass ends parsing with false; tasks and
			// layout groups appended before the exception remain in the model.
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing");
			ok = false;
		}

		return ok;
	}
	
	/**
	 * Reads the children of one tasks element until its end tag. Layouts sections are appended to
	 * the model in the order met here, and that order is what a task's layout index refers to. A
	 * strings section at this level goes into the current task's table, or into a holder task when
	 * no task is open.
	 */
	private boolean readTasks() {
		boolean ok = true;
		
		try {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				if (name.equalsIgnoreCase("task")) { 
					if (!ok || !readTask()) ok = false;
				}
				else if (name.equalsIgnoreCase("layouts")) { 
					if (!ok || !readLayouts()) ok = false;
				}
				else if (name.equalsIgnoreCase("strings")) { 
					if (!ok || !readStrings()) ok = false;
				}
				else {
					skip();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing tasks");
			ok = false;
		}

		return ok;		
	}

	/**
	 * Starts a fresh task with its own string table, reads its attributes and children, then
	 * finishes it and appends it to the shared task list. Returns false if any child reader or
	 * attribute parse failed.
	 */
	private boolean readTask() {
		
		// The list is cleared in place, so vtype indices in this task count only from its own
		// dtypes and vtypes.
		currentVarDef.clear();
		
		currentStrings = new HashMap<String, LanguageString>();
		currentTask = new TaskData();
		currentTask.setStrings(currentStrings);
		boolean ok = true;

		try {
			// A non-numeric id throws NumberFormatException; the catch marks the task as failed,
			// but the code after it still finishes the partly read task and appends it.
			if (parser.getAttributeValue(null, "id") != null) {currentTask.setId(Integer.parseInt(parser.getAttributeValue(null, "id")));}
			if (parser.getAttributeValue(null, "title") != null) {currentTask.setTitle(currentTask.convertedString(parser.getAttributeValue(null, "title")));}
			if (parser.getAttributeValue(null, "help") != null) {currentTask.setHelp(currentTask.convertedString(parser.getAttributeValue(null, "help")));}
			// Each button title and action stack gets at most one entry from the attributes; the
			// cleanup further down fills the ones that stay empty.
			if (parser.getAttributeValue(null, "send") != null) {currentTask.getSendButtonTitleStack().add(currentTask.convertedString(parser.getAttributeValue(null, "send")));}
			if (parser.getAttributeValue(null, "abort") != null) {currentTask.getAbortButtonTitleStack().add(currentTask.convertedString(parser.getAttributeValue(null, "abort")));}
			if (parser.getAttributeValue(null, "sendAction") != null) {currentTask.getSendButtonActionStack().add(currentTask.convertedString(parser.getAttributeValue(null, "sendAction")));}
			if (parser.getAttributeValue(null, "abortAction") != null) {currentTask.getAbortButtonActionStack().add(currentTask.convertedString(parser.getAttributeValue(null, "abortAction")));}
			// The layout index says which layouts section parseXML links to this task when nothing
			// else filled its layout stack.
			if (parser.getAttributeValue(null, "layouts") != null) {currentTask.setLayoutIndex(Integer.parseInt(parser.getAttributeValue(null, "layouts")));}
			// if there is a ref task, copy it over and make the active copy null
			if (parser.getAttributeValue(null, "ref") != null) {
				// The task at the given index in the shared list is appended again as the same
				// object, so the list holds it twice; for example, ref="0" with two tasks already
				// read gives [t0, t1, t0].
				CarDataModel.getSharedInstance().getTasks().add(CarDataModel.getSharedInstance().getTasks().get(Integer.parseInt(parser.getAttributeValue(null, "ref"))));
				currentTask = null;
			}
            // The model's current task is set before the children are read, and for a ref task it
            // becomes null.
            CarDataModel.getSharedInstance().setCurrentTask(currentTask);

			// Child sections are dispatched case-insensitively; strings inside a task go into this
			// task's own table.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				if (name.equalsIgnoreCase("dtypes")) {if (!ok || !readDTypes()) ok = false;}
				else if (name.equalsIgnoreCase("colors")) {if (!ok || !readColors()) ok = false;}
				else if (name.equalsIgnoreCase("fields")) {if (!ok || !readFields()) ok = false;}
				else if (name.equalsIgnoreCase("messages")) {if (!ok || !readMessages()) ok = false;}
				else if (name.equalsIgnoreCase("vtypes")) {if (!ok || !readVTypes()) ok = false;}
				else if (name.equalsIgnoreCase("vars")) {if (!ok || !readVars()) ok = false;}
				else if (name.equalsIgnoreCase("actions")) {if (!ok || !readActions()) ok = false;}
				else if (name.equalsIgnoreCase("strings")) {if (!ok || !readStrings()) ok = false;}
				else {
					skip();
				}
			}		
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing task");
			ok = false;
		}
		
		// A ref task ends here with true and skips cleanup and appending, since the referenced
		// task was appended above.
		if (currentTask == null) return true;
		
		// clean up the button stacks, if any are empty add an empty array item
		if (currentTask.getAbortButtonActionStack().size() == 0) currentTask.getAbortButtonActionStack().add("");
		if (currentTask.getAbortButtonTitleStack().size() == 0) currentTask.getAbortButtonTitleStack().add("");
		if (currentTask.getSendButtonActionStack().size() == 0) currentTask.getSendButtonActionStack().add("");
		if (currentTask.getSendButtonTitleStack().size() == 0) currentTask.getSendButtonTitleStack().add("");
		if (currentTask.getBackActionStack().size() == 0) currentTask.getBackActionStack().add("");
        
		// Fix up the title
		String convertedTitle = currentTask.convertedString(currentTask.getTitle());
		// Title and help were already converted when their attributes were read; they are
		// converted again because this runs after the task's own strings section, which may come
		// after the attributes.
		currentTask.setTitle(convertedTitle);
		
		//Fix up the help
		String convertedHelp = currentTask.convertedString(currentTask.getHelp());
		currentTask.setHelp(convertedHelp);
		
		// Fix up any strings assigned as button titles
		int count = currentTask.getAbortButtonTitleStack().size();
		for (int x=0; x<count; x++) {
			String buttonTitle = currentTask.getAbortButtonTitleStack().get(x);
			convertedTitle = currentTask.convertedString(buttonTitle);
			currentTask.getAbortButtonTitleStack().set(x, convertedTitle);
		}
		
		count = currentTask.getSendButtonTitleStack().size();
		for (int x=0; x<count; x++) {
			String buttonTitle = currentTask.getSendButtonTitleStack().get(x);
			convertedTitle = currentTask.convertedString(buttonTitle);
			currentTask.getSendButtonTitleStack().set(x, convertedTitle);
		}
		
		
        // Clearing currentTask after appending means a strings or layouts section that follows at
        // the tasks level creates a new holder task instead of writing into this one.
        CarDataModel.getSharedInstance().getTasks().add(currentTask);
		currentTask = null;
	
		return ok;
	}
	
	/**
	 * Reads each color child of a colors section into the current task's color map.
	 */
	private boolean readColors() {
		boolean ok = true;
		
		try {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				if (name.equalsIgnoreCase("color")) { 
					if (!ok || !readColor()) ok = false;
				}
				else {skip();}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing colors");
			ok = false;
		}
		return ok;
	}
	
	private boolean readColor() {
		boolean ok = true;
		
		try {
			TaskColorData colorData = new TaskColorData();

			if (parser.getAttributeValue(null, "color") != null) {colorData.setColor(parser.getAttributeValue(null, "color"));}
			// When light is absent it takes the color value, which is null if color was absent
			// too.
			if (parser.getAttributeValue(null, "light") != null) {colorData.setLightColor(parser.getAttributeValue(null, "light"));}
			// if the brightness is not defined, assign it the same color
			else {colorData.setLightColor(colorData.getColor());}
			
			// A color without an id is built but never stored.
			if (parser.getAttributeValue(null, "id") != null) {currentTask.getColors().put(parser.getAttributeValue(null, "id"), colorData);}

			// Any nested content of the color element is skipped up to its end tag.
			while (parser.next() != XmlPullParser.END_TAG) {skip();}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing color");
			ok = false;
		}
		return ok;
	}
	
	private boolean readMessages() {
		boolean ok = true;
		
		try {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				if (name.equalsIgnoreCase("message")) {if (!ok || !readMessage()) ok = false;}
				else {
					skip();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing messages");
			ok = false;
		}

		return ok;
	}
	
	/**
	 * Message names are appended to the task's message list in document order; a message without a
	 * name adds nothing.
	 */
	private boolean readMessage() {
		boolean ok = true;
		
		try {
			if (parser.getAttributeValue(null, "name") != null) {currentTask.getMessages().add(parser.getAttributeValue(null, "name"));}
			while (parser.next() != XmlPullParser.END_TAG) {
				skip();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing message");
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Builds one layout group per layouts section and appends it to the model's layout list.
	 */
	private boolean readLayouts() {
		boolean ok = true;
		
		layoutGroup = new HashMap();
		
		// Outside a task the title is converted through a fresh holder task, as in readStrings.
		if (currentTask == null) {
			currentTask = new TaskData();
			currentStrings = new HashMap<String, LanguageString>();
			currentTask.setStrings(currentStrings);
		}
		
		try {
			// The title is stored in the same map as the layouts, under the key "title".
			if (parser.getAttributeValue(null, "title") != null) {layoutGroup.put("title", currentTask.convertedString(parser.getAttributeValue(null, "title")));}
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				if (name.equalsIgnoreCase("layout")) {if (!ok || !readLayout()) ok = false;}
				else {
					skip();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing layouts");
			ok = false;
		}
        
        // The group is appended outside the try, so it is added even when a child failed, and the
        // Nth layouts section always stays at position N-1 for the index lookup in parseXML.
        CarDataModel.getSharedInstance().getTaskLayouts().add(layoutGroup);
		
		return ok;
	}

	/**
	 * Collects the element children of one layout and files the list in layoutGroup under the
	 * layout's id.
	 */
	private boolean readLayout() {
		boolean ok = true;
		String keyID = null;
		
		currentLayout = new ArrayList<FieldLayoutData>();
		
		try {
			if (parser.getAttributeValue(null, "id") != null) {keyID = parser.getAttributeValue(null, "id");}
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				if (name.equalsIgnoreCase("element")) {if (!ok || !readElement()) ok = false;}
				else {
					skip();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing layout");
			ok = false;
		}
		
		// Without an id attribute keyID stays null, and HashMap accepts it as a null key.
		layoutGroup.put(keyID, currentLayout);
        
			
		return ok;
	}
	
	/**
	 * Builds one layout element from its attributes. Sizes and positions are kept as the strings
	 * given; only textsize is parsed, and it defaults to 20. If any step throws, the element is
	 * not added.
	 */
	private boolean readElement() {
		FieldLayoutData theLayoutItem = new FieldLayoutData();
		
		try {
			if (parser.getAttributeValue(null, "id") != null) {theLayoutItem.setFieldID(parser.getAttributeValue(null, "id"));}
			if (parser.getAttributeValue(null, "anchor") != null) {theLayoutItem.setAnchor(parser.getAttributeValue(null, "anchor"));}
			if (parser.getAttributeValue(null, "inner") != null) {theLayoutItem.setInner(parser.getAttributeValue(null, "inner"));}
			if (parser.getAttributeValue(null, "textsize") != null) {theLayoutItem.setTextSize(Integer.parseInt(parser.getAttributeValue(null, "textsize")));}
			else {theLayoutItem.setTextSize(20);}
			
			if (parser.getAttributeValue(null, "targets") != null) {theLayoutItem.setTargets(parser.getAttributeValue(null, "targets"));}
			
			if (parser.getAttributeValue(null, "width") != null) {theLayoutItem.setWidth(parser.getAttributeValue(null, "width"));}
			if (parser.getAttributeValue(null, "height") != null) {theLayoutItem.setHeight(parser.getAttributeValue(null, "height"));}
			if (parser.getAttributeValue(null, "sizeRef") != null) {theLayoutItem.setSizeRef(parser.getAttributeValue(null, "sizeRef"));}
			if (parser.getAttributeValue(null, "maxWidth") != null) {theLayoutItem.setMaxWidth(parser.getAttributeValue(null, "maxWidth"));}
			if (parser.getAttributeValue(null, "maxHeight") != null) {theLayoutItem.setMaxHeight(parser.getAttributeValue(null, "maxHeight"));}
			if (parser.getAttributeValue(null, "minWidth") != null) {theLayoutItem.setMinWidth(parser.getAttributeValue(null, "minWidth"));}
			if (parser.getAttributeValue(null, "minHeight") != null) {theLayoutItem.setMinHeight(parser.getAttributeValue(null, "minHeight"));}
			if (parser.getAttributeValue(null, "x") != null) {theLayoutItem.setX(parser.getAttributeValue(null, "x"));}
			if (parser.getAttributeValue(null, "y") != null) {theLayoutItem.setY(parser.getAttributeValue(null, "y"));}

			while (parser.next() != XmlPullParser.END_TAG) {skip();}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing layouts");
			return false;
		}
		
		currentLayout.add(theLayoutItem);
		
		return true;
	}

	
	/**
	 * Reads the field, image, label and button children of a fields section; each of their readers
	 * adds its item to the current task.
	 */
	private boolean readFields() {
		boolean ok = true;
		
		try {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				if (name.equalsIgnoreCase("field")) {if (!ok || !readField()) ok = false;}
				else if (name.equalsIgnoreCase("image")) {if (!ok || !readImage()) ok = false;}
				else if (name.equalsIgnoreCase("label")) {if (!ok || !readLabel()) ok = false;}
				else if (name.equalsIgnoreCase("button")) {if (!ok || !readButton()) ok = false;}
				else {
					skip();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing fields");
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Builds one field from its attributes and registers it in the task's field map, field array
	 * and view list. Returns false if any step throws, in which case the field is not registered.
	 */
	private boolean readField() {
		boolean ok = true;
		
		TaskFieldData theField = new TaskFieldData();
		
		try {
			if (parser.getAttributeValue(null, "dtype") != null) {
				// The dtype attribute is a position in the task's data type list; for example,
				// dtype="2" uses the third dtype read for this task. When the task is marked old
				// the same position is also used in currentVarDef, which lines up with the data
				// types only when every dtype carried a type attribute.
				FieldDefinitionData theTypeDefinition = currentTask.getDataTypes().get(Integer.parseInt(parser.getAttributeValue(null, "dtype")));
                if (currentTask.isOld()) {
                    theField.setVar(new TaskVariableData(currentVarDef.get(Integer.parseInt(parser.getAttributeValue(null, "dtype")))));
                }
                theField.setTypeDefinition(theTypeDefinition);
			}
			if (parser.getAttributeValue(null, "vtype") != null) {
				// A vtype is handled after dtype, so when both are present the vtype variable
				// replaces the one set from dtype.
				TaskVariableData varData = new TaskVariableData(currentVarDef.get(Integer.parseInt(parser.getAttributeValue(null, "vtype"))));
				if (parser.getAttributeValue(null, "value") != null) {varData.setNumericValue(GlobalFunctions.tryParseInt(parser.getAttributeValue(null, "value")));}
				if (parser.getAttributeValue(null, "string") != null) {varData.setStringValue(currentTask.convertedString(parser.getAttributeValue(null, "string")));}
				theField.setVar(varData);
			}
			if (parser.getAttributeValue(null, "id") != null) {theField.setId(parser.getAttributeValue(null, "id"));}
			if (parser.getAttributeValue(null, "name") != null) {theField.setName(currentTask.convertedString(parser.getAttributeValue(null, "name")));}
			
			if (parser.getAttributeValue(null, "plusaction") != null) {theField.setPlusAction(parser.getAttributeValue(null, "plusaction"));}
			if (parser.getAttributeValue(null, "minusaction") != null) {theField.setMinusAction(parser.getAttributeValue(null, "minusaction"));}
			if (parser.getAttributeValue(null, "validaction") != null) {theField.setValidAction(parser.getAttributeValue(null, "validaction"));}
			
			if (parser.getAttributeValue(null, "access") != null) {
				String accessString = parser.getAttributeValue(null, "access");
				// Each letter is tested anywhere in the string: "rw" gives read and write, "r"
				// read only. Without the attribute the flags keep their defaults.
				theField.setCanRead(accessString.contains("r"));
				theField.setCanWrite(accessString.contains("w"));
			}
			if (parser.getAttributeValue(null, "uptarget") != null) {theField.setUpTarget(parser.getAttributeValue(null, "uptarget"));}
			if (parser.getAttributeValue(null, "downtarget") != null) {theField.setDownTarget(parser.getAttributeValue(null, "downtarget"));}
			if (parser.getAttributeValue(null, "longtarget") != null) {theField.setLongTarget(parser.getAttributeValue(null, "longtarget"));}
			// Default the valid button color to the unit color in the field definition
			theField.setValidWithColor(theField.getTypeDefinition().getColor());
            
			// With a repeated id the map keeps only the last field, while the array and the view
			// list keep both.
			currentTask.getFields().put(theField.getId(), theField);
			currentTask.getFieldsArray().add(theField);
			// The view list collects fields, labels and buttons in the order they appear, for
			// layout.
			currentTask.getViews().add(theField);
			
			while (parser.next() != XmlPullParser.END_TAG) {
				skip();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing field");
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Builds one image with a normal and a light file name and registers both as binary extra
	 * files under "Images", then stores the image in the task under its id.
	 */
	private boolean readImage() {
		TaskImageData theTaskImage = new TaskImageData();
		String imageID = null;
		
		try {
			String name = "";
			String nameLight = "";
			
			// the id has to be read here, attributes are gone once the end tag is reached
			imageID = parser.getAttributeValue(null, "id");
			
			if (parser.getAttributeValue(null, "name") != null) {name = parser.getAttributeValue(null, "name");}
			// When no light name is given the normal name is reused, and two extra-file entries
			// are still added.
			if (parser.getAttributeValue(null, "light") != null) {nameLight = parser.getAttributeValue(null, "light");}
			else {nameLight = name;}
			
			
			if (parser.getAttributeValue(null, "uptarget") != null) {theTaskImage.setUpTarget(parser.getAttributeValue(null, "uptarget"));}
			if (parser.getAttributeValue(null, "downtarget") != null) {theTaskImage.setDownTarget(parser.getAttributeValue(null, "downtarget"));}
			if (parser.getAttributeValue(null, "longtarget") != null) {theTaskImage.setLongTarget(parser.getAttributeValue(null, "longtarget"));}
			
			
			ExtraFileData imageData = new ExtraFileData(name, "Images");
			ExtraFileData imageDataLight = new ExtraFileData(nameLight, "Images");
			imageData.setBinary(true);
			imageDataLight.setBinary(true);
			
			// The extra files are added before the child loop, so a later failure leaves them in
			// the model while the image itself is not stored.
			CarDataModel.getSharedInstance().getExtraFiles().add(imageData);
			CarDataModel.getSharedInstance().getExtraFiles().add(imageDataLight);
            
			theTaskImage.setName(name);
			theTaskImage.setNameLight(nameLight);
			theTaskImage.setFileData(imageData);
			theTaskImage.setFileDataLight(imageDataLight);
			
			while (parser.next() != XmlPullParser.END_TAG) {
				skip();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing image");
			return false;
		}
		
		// An image without an id is stored under a null key.
		currentTask.getImages().put(imageID, theTaskImage);
		
		return true;
	}
	
	/**
	 * Builds one label and stores it in the task's label map and view list. The title text is
	 * stored as given, without string conversion.
	 */
	private boolean readLabel() {
		TaskLabelData theLabel = new TaskLabelData();
		
		// Gives the label an empty variable when it has none.
		if(theLabel.getVar() == null) {
			theLabel.setVar(new TaskVariableData());
		}
		
		// Labels without an id all use this fixed key, so each one replaces the previous one in
		// the label map, while the view list keeps them all.
		String nameID = "Mew";
		
		try {
			if (parser.getAttributeValue(null, "id") != null) {nameID = parser.getAttributeValue(null, "id");}
			
			if (parser.getAttributeValue(null, "title") != null) {theLabel.setText(parser.getAttributeValue(null, "title"));}

			if (parser.getAttributeValue(null, "uptarget") != null) {theLabel.setUpTarget(parser.getAttributeValue(null, "uptarget"));}
			if (parser.getAttributeValue(null, "downtarget") != null) {theLabel.setDownTarget(parser.getAttributeValue(null, "downtarget"));}
			if (parser.getAttributeValue(null, "longtarget") != null) {theLabel.setLongTarget(parser.getAttributeValue(null, "longtarget"));}
			
			while (parser.next() != XmlPullParser.END_TAG) {
				skip();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing label");
			return false;
		}
		
		// catalog the element by id and put it into the views too for layout
		currentTask.getLabels().put(nameID, theLabel);
		currentTask.getViews().add(theLabel);
		
		return true;
	}
	
	/**
	 * Builds one button, with an optional variable built from a vtype definition, and stores it in
	 * the task's button map and view list. Unlike layout elements, the text size is set only when
	 * the attribute is present.
	 */
	private boolean readButton() {
		TaskButtonData theButton = new TaskButtonData();
		
		try {
			if (parser.getAttributeValue(null, "id") != null) {theButton.setId(parser.getAttributeValue(null, "id"));}
			if (parser.getAttributeValue(null, "textsize") != null) {theButton.setTextSize(Integer.parseInt(parser.getAttributeValue(null, "textsize")));}
			if (parser.getAttributeValue(null, "name") != null) {theButton.setName(currentTask.convertedString(parser.getAttributeValue(null, "name")));}
			if (parser.getAttributeValue(null, "uptarget") != null) {theButton.setUpTarget(parser.getAttributeValue(null, "uptarget"));}
			if (parser.getAttributeValue(null, "downtarget") != null) {theButton.setDownTarget(parser.getAttributeValue(null, "downtarget"));}
			if (parser.getAttributeValue(null, "longtarget") != null) {theButton.setLongTarget(parser.getAttributeValue(null, "longtarget"));}
			if (parser.getAttributeValue(null, "image") != null) {theButton.setImage(parser.getAttributeValue(null, "image"));}
			if (parser.getAttributeValue(null, "pimage") != null) {theButton.setPressedImage(parser.getAttributeValue(null, "pimage"));}
			if (parser.getAttributeValue(null, "vtype") != null) {
				// Same as in readField: the variable is built from the definition at the vtype
				// position, and value and string override it.
				TaskVariableData varData = new TaskVariableData(currentVarDef.get(Integer.parseInt(parser.getAttributeValue(null, "vtype"))));
				if (parser.getAttributeValue(null, "value") != null) {varData.setNumericValue(GlobalFunctions.tryParseInt(parser.getAttributeValue(null, "value")));}
				if (parser.getAttributeValue(null, "string") != null) {varData.setStringValue(currentTask.convertedString(parser.getAttributeValue(null, "string")));}
				theButton.setVar(varData);
			}

			while (parser.next() != XmlPullParser.END_TAG) {
				skip();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing button");
			return false;
		}
		
		currentTask.getButtons().put(theButton.getId(), theButton);
		currentTask.getViews().add(theButton);
		
		return true;
	}
	
	/**
	 * Reads the dtype children of a dtypes section; their order sets the positions that the dtype
	 * attributes of fields refer to.
	 */
	private boolean readDTypes() {
		boolean ok = true;
		
		try {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				if (name.equalsIgnoreCase("dtype")) {if (!ok || !readDType()) ok = false;}
				else {
					skip();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing DTypes");
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Every dtype adds a field definition to the task. Only one with a type attribute also adds
	 * its variable to currentVarDef and marks the task as old.
	 */
	private boolean readDType() {
		FieldDefinitionData theType = new FieldDefinitionData();
		TaskVariableData theUnderlyingVar = new TaskVariableData();
		// "fake" marks a data type without an underlying variable definition
		theUnderlyingVar.setType("fake");

		
		try {
			if (parser.getAttributeValue(null, "name") != null) {theType.setName(parser.getAttributeValue(null, "name"));}
			if (parser.getAttributeValue(null, "editMessage") != null) {theType.setEditMessage(currentTask.convertedString(parser.getAttributeValue(null, "editMessage")));}
			if (parser.getAttributeValue(null, "color") != null) {theType.setColor(parser.getAttributeValue(null, "color"));}
			if (parser.getAttributeValue(null, "unit") != null) {theType.setUnit(parser.getAttributeValue(null, "unit"));}
			if (parser.getAttributeValue(null, "type") != null) {theUnderlyingVar.setType(parser.getAttributeValue(null, "type"));}
			if (parser.getAttributeValue(null, "mask") != null) {theUnderlyingVar.setMask(parser.getAttributeValue(null, "mask"));}
			if (parser.getAttributeValue(null, "min") != null) {theUnderlyingVar.setMin(Integer.parseInt(parser.getAttributeValue(null, "min")));}
			if (parser.getAttributeValue(null, "max") != null) {theUnderlyingVar.setMax(Integer.parseInt(parser.getAttributeValue(null, "max")));}
			if (parser.getAttributeValue(null, "length") != null) {theUnderlyingVar.setLength(Integer.parseInt(parser.getAttributeValue(null, "length")));}
			
			while (parser.next() != XmlPullParser.END_TAG) {
				skip();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing DType");
			return false;
		}
		
		currentTask.getDataTypes().add(theType);
        // The marker type is still in place only when no type attribute was read, so marker-typed
        // dtypes add nothing to currentVarDef.
        if(!theUnderlyingVar.getType().equalsIgnoreCase("fake")) {
            currentTask.setIsOld(true);
            currentVarDef.add(theUnderlyingVar);
        }

		return true;
	}
	
	
	/**
	 * Reads the vtype children of a vtypes section into currentVarDef.
	 */
	private boolean readVTypes() {
		boolean ok = true;
		
		try {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				if (name.equalsIgnoreCase("vtype")) {if (!ok || !readVType()) ok = false;}
				else {
					skip();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing VTypes");
			ok = false;
		}		

		return ok;
	}
	
	/**
	 * Builds one variable definition; length defaults to 1. It is appended after any definitions
	 * from earlier dtypes and vtypes of the same task, and that position is what vtype attributes
	 * use.
	 */
	private boolean readVType() {
		TaskVariableData theVar = new TaskVariableData();
		
		try {
			if (parser.getAttributeValue(null, "type") != null) {theVar.setType(parser.getAttributeValue(null, "type"));}
			if (parser.getAttributeValue(null, "mask") != null) {theVar.setMask(parser.getAttributeValue(null, "mask"));}
			if (parser.getAttributeValue(null, "min") != null) {theVar.setMin(Integer.parseInt(parser.getAttributeValue(null, "min")));}
			if (parser.getAttributeValue(null, "max") != null) {theVar.setMax(Integer.parseInt(parser.getAttributeValue(null, "max")));}
			if (parser.getAttributeValue(null, "length") != null) {theVar.setLength(Integer.parseInt(parser.getAttributeValue(null, "length")));}
			else {theVar.setLength(1);}
			
			while (parser.next() != XmlPullParser.END_TAG) {
				skip();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing VType");
			return false;
		}
		
		currentVarDef.add(theVar);

		return true;
	}
	
	
	/**
	 * Reads the var children of a vars section into the task's variable map.
	 */
	private boolean readVars() {
		boolean ok = true;
		
		try {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				if (name.equalsIgnoreCase("var")) {if (!ok || !readVar()) ok = false;}
				else {
					skip();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing Vars");
			ok = false;
		}		

		return ok;
	}
	
	/**
	 * Builds a variable from a vtype definition and stores it under its id only if the connected
	 * vehicle matches the plat, yearMin and yearMax filters.
	 */
	private boolean readVar() {
		boolean ok = true;
		
		
		TaskVariableData theVar;
		String id = null;
		String plat = null;
		int yearMax = 0;
		int yearMin = 0;
		
		VinData vinData;
		String vehiclePlatform;
		int vehicleYear;
		boolean okPlatform, okMax, okMin;
		
		try {
			// vtype is required here: without it parseInt receives null and throws, and the var is
			// dropped with a false result.
			theVar = new TaskVariableData(currentVarDef.get(Integer.parseInt(parser.getAttributeValue(null, "vtype"))));
			
			// Unlike readField and readButton, value is parsed with Integer.parseInt, so a
			// non-numeric value fails the whole var.
			if (parser.getAttributeValue(null, "value") != null) {theVar.setNumericValue(Integer.parseInt(parser.getAttributeValue(null, "value")));}
			if (parser.getAttributeValue(null, "string") != null) {theVar.setStringValue(currentTask.convertedString(parser.getAttributeValue(null, "string")));}

			if (parser.getAttributeValue(null, "id") != null) {id = parser.getAttributeValue(null, "id");}
			if (parser.getAttributeValue(null, "plat") != null) {plat = parser.getAttributeValue(null, "plat");}
			if (parser.getAttributeValue(null, "yearMin") != null) {yearMin = Integer.parseInt(parser.getAttributeValue(null, "yearMin"));}
			if (parser.getAttributeValue(null, "yearMax") != null) {yearMax = Integer.parseInt(parser.getAttributeValue(null, "yearMax"));}
			
			// Platform and year come from the VIN of the Bluetooth device currently in use, so
			// vars can only be read while such a device is present.
			vinData = VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
			vehiclePlatform = vinData.vehiclePlatform();
			vehicleYear = vinData.vehicleYear();
			
			// if platform is defined make sure the vin data is the same plat
			okPlatform = (plat == null || plat.equals(vehiclePlatform));
			// A bound of 0 means no bound. For example, yearMin=2015 with yearMax absent rejects a
			// 2014 vehicle and accepts a 2016 one.
			okMax = !(yearMax != 0 && vehicleYear > yearMax);
			okMin = !(yearMin != 0 && vehicleYear < yearMin);
			
			if (okPlatform && okMax && okMin) {
				// For the same id, a later matching var replaces an earlier one, so a general
				// entry followed by a platform-specific one ends with the specific value on a
				// matching vehicle.
				currentTask.getVars().remove(id);
				currentTask.getVars().put(id, theVar);
			}
			
			while (parser.next() != XmlPullParser.END_TAG) {
				skip();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing Var");
			ok = false;
		}
		

		return ok;
	}
	
	/**
	 * Reads the action children of an actions section into the task's action map.
	 */
	private boolean readActions() {
		boolean ok = true;
		
		try {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				if (name.equalsIgnoreCase("action")) {if (!ok || !readAction()) ok = false;}
				else {
					skip();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing Actions");
			ok = false;
		}

		return ok;
	}
	
	/**
	 * Builds one action from its id and tick and appends its command children in order. It is
	 * stored under its id unless an exception ends it early.
	 */
	private boolean readAction() {
		boolean ok = true;
		
		
		TaskActionData theAction = new TaskActionData();
		
		try {
			if (parser.getAttributeValue(null, "id") != null) {theAction.setId(parser.getAttributeValue(null, "id"));}
			if (parser.getAttributeValue(null, "tick") != null) {theAction.setTick(Integer.parseInt(parser.getAttributeValue(null, "tick")));}

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				// ok is overwritten for each command, so the returned flag reflects the last
				// command read.
				if (name.equalsIgnoreCase("command")) {ok = readCommand(theAction);}
				else {
					skip();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing Action");
			return false;
		}
		
		currentTask.getActions().put(theAction.getId(), theAction);

		return ok;
	}
	
	/**
	 * Builds one command and appends it to the given action; returns false without appending if
	 * reading it throws.
	 */
	private boolean readCommand(TaskActionData theAction) {
		// our container object
		TaskCommandData theCommand = new TaskCommandData();
		
		try {
			if (parser.getAttributeValue(null, "type") != null) {theCommand.setType(parser.getAttributeValue(null, "type"));}
			if (parser.getAttributeValue(null, "args") != null) {
				// Args are split on commas with String.split, so "a,b,,c" gives four items
				// including an empty one, and "a,b," gives only two because trailing empty items
				// are dropped.
				theCommand.setArgs(parser.getAttributeValue(null, "args").split(","));
			}

			while (parser.next() != XmlPullParser.END_TAG) {
				skip();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing command");
			return false;
		}
		
		theAction.addCommand(theCommand);

		return true;
	}
	
	/**
	 * Reads the string children of a strings section into currentStrings. With no task open, as at
	 * the tasks level after a task has finished, a holder task with a new table is created, which
	 * a following layouts section then uses to convert its title.
	 */
	private boolean readStrings() {
		boolean ok = true;
		
		if (currentTask == null) {
			currentTask = new TaskData();
			currentStrings = new HashMap<String, LanguageString>();
			currentTask.setStrings(currentStrings);
		}
		
		try {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {continue;}
				String name = parser.getName();
				if (name.equalsIgnoreCase("string")) {if (!ok || !readString()) ok = false;}
				else {
					skip();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing Strings");
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Builds one language string and stores it in the current table under its id.
	 */
	private boolean readString() {
		boolean ok = true;
		
		try {
			LanguageString theString = new LanguageString();
			String stringID = "";
			if (parser.getAttributeValue(null, "id") != null) {stringID = parser.getAttributeValue(null, "id");}
			if (parser.getAttributeValue(null, "en") != null) {
				// The English text fills all three languages first, and fr or de override it when
				// present; for example, en="Start" and de="Los" gives en Start, fr Start, de Los.
				theString.setEn(parser.getAttributeValue(null, "en"));
				theString.setFr(parser.getAttributeValue(null, "en"));
				theString.setDe(parser.getAttributeValue(null, "en"));
			}
			if (parser.getAttributeValue(null, "fr") != null) {theString.setFr(parser.getAttributeValue(null, "fr"));}
			if (parser.getAttributeValue(null, "de") != null) {theString.setDe(parser.getAttributeValue(null, "de"));}
			// The entry is put before the child loop, so a failure while skipping nested content
			// still leaves the string stored.
			currentStrings.put(stringID, theString);

			while (parser.next() != XmlPullParser.END_TAG) {
				skip();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppLogging.log(AppLogging.LOG_LOADING, 1, "Task: Exception while " +
			"parsing String");
			ok = false;
		}
		
		return ok;
	}
}
