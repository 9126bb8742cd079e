/*
 * Builds an in-memory gauge definition tree from XML text with a pull parser, and loads the
 * bitmaps and fonts it references from a base directory along the way. parseXML scans for gaugeDef
 * elements and hands each one to readGauge, which passes child elements to per-element readers.
 * Container readers run their own end-tag loop, while leaf readers read only the current tag's
 * attributes. Two stacks track the nesting: parentStack holds the open gauge definitions, and
 * layoutStack holds the layout whose children list receives each new visual. currentDefinition is
 * the shared target for settings, strings, values and triggers, and any exception thrown while
 * parsing ends the whole parse with false.
 */
package com.valvirex.iidcontrolbase.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

import com.valvirex.iidcontrolbase.data.GPoint;
import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.data.NumberData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.ColorData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeArcArrowData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeArrowData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeBarData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeButtonData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeChangeColorEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeCircularGaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeClusterGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeClusterIconData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeColorGradientEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeContainerData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeContentDefinitionData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeDefinitionData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeDragHelperData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeEventViewData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeImageData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeJukeboxData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeLayoutData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeSliderData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeStraightArrowData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeStringData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTextData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTimeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTriggerData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeValueDefinitionData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeVisualDefinitionData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeVisualElementData;
import com.valvirex.iidcontrolbase.gui.map.datastructures.MapValueDisplayMode;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tree-building parser that relies on the inherited parser field and skip method; one instance
 * keeps its stacks and root across calls.
 */
public class GaugeDefinitionXMLParser extends GapXMLParser {

	/**
	 * Open gaugeDef elements, innermost last; when it is empty, the next gaugeDef becomes the
	 * root.
	 */
	private Stack<GaugeDefinitionData> parentStack = new Stack<GaugeDefinitionData>();
	/**
	 * Layouts whose children are being filled, innermost last; leaf readers append to
	 * lastElement(), so the stack must be non-empty before any visual is read.
	 */
	private Stack<GaugeLayoutData> layoutStack = new Stack<GaugeLayoutData>();
	/**
	 * Prefix joined to every image, mask and font attribute by plain concatenation, so it must end
	 * with a separator when the attributes hold bare file names, e.g. "/sdcard/gauges/" +
	 * "needle.png".
	 */
	private String filesPath;

	/**
	 * Definition that settings, strings, values and triggers are written into; it follows the top
	 * of parentStack as nested gauges open and close.
	 */
	private GaugeDefinitionData currentDefinition;
	private GaugeDefinitionData rootDefinition = null;

	public GaugeDefinitionXMLParser(String path) {
		filesPath = path;
	}

	/**
	 * Null until a gaugeDef has been read; when the text holds several top-level gaugeDef
	 * elements, the last one read replaces the earlier ones.
	 */
	public GaugeDefinitionData getRootGauge() {
		return rootDefinition;
	}

	@Override
	public boolean parseXML(String data) {

		// Reflects only the last top-level gaugeDef; every reader in this class either returns
		// true or throws, so false in practice comes from the catch below.
		boolean success = true;

		try {

			StringReader reader = new StringReader(data);
			// With namespaces off, getName() returns tag names as written, e.g. "gaugeDef", and
			// attributes are looked up with a null namespace.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);

			while (parser.next() != XmlPullParser.END_DOCUMENT) {

				// Text, end tags and other events between top-level elements are passed over; only
				// start tags are dispatched.
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				if (parser.getName().equals("gaugeDef")) {

					success = this.readGauge();
				} else {

					this.skip();
				}
			}

		} catch (Exception e) {
			// Any failure abandons the parse, including NumberFormatException,
			// ArrayIndexOutOfBoundsException from a short comma list, or XmlPullParserException;
			// objects already added to the tree stay in place.
			success = false;
		}

		return success;
	}

	/**
	 * Called with the parser on a gaugeDef start tag and returns after consuming the matching end
	 * tag. Nested gaugeDef elements are handled by recursion, so the caller's loop resumes after
	 * this element.
	 */
	private boolean readGauge() throws IOException, XmlPullParserException {

		// Replaces the shared target; the previous one is restored from parentStack at the end.
		currentDefinition = new GaugeDefinitionData();
		String idString = parser.getAttributeValue(null, "id");
		String sizeString = parser.getAttributeValue(null, "size");
		String posString = parser.getAttributeValue(null, "pos");
		String fixedRatioString = parser.getAttributeValue(null, "fixedRatio");
		String versionString = parser.getAttributeValue(null, "version");

		if (idString != null) {
			currentDefinition.setSaveID(idString);
		}

		if (sizeString != null) {

			String[] sizeArray = sizeString.split(",");
			// Size is "width,height"; fewer than two parts throws and fails the parse.
			GSize size = new GSize(sizeArray[0], sizeArray[1]);
			currentDefinition.setSize(size);
		}

		if (posString != null) {

			String[] posArray = posString.split(",");
			// Position has four comma-separated parts, e.g. "0,0,100,50" gives the rect's four
			// components in that order.
			currentDefinition.setPos(new GRect(posArray[0], posArray[1], posArray[2], posArray[3]));
		}

		if (fixedRatioString != null) {

			currentDefinition.setFixedRatio(Boolean.parseBoolean(fixedRatioString));
		}

		if (versionString != null) {

			// Integer.parseInt throws NumberFormatException on non-integer text, which aborts the
			// parse.
			currentDefinition.setVersion(Integer.parseInt(versionString));
		}

		// Root versus child is decided before the push below, because at this point the stack
		// still holds only ancestors.
		if (parentStack.empty()) {

			rootDefinition = currentDefinition;

			// The root gauge is always saved as "main".
			rootDefinition.setSaveID("main");

		} else {

			// A nested definition is wrapped in a GaugeData and appended to the enclosing
			// definition's sub-gauges rather than kept as a separate root.
			GaugeData parentGaugeData = new GaugeData();
			parentGaugeData.setCurrentDefinition(currentDefinition);
			GaugeDefinitionData parentDefinition = parentStack.lastElement();
			parentDefinition.getSubGauges().add(parentGaugeData);
		}

		// Pushed before the children are read so that nested readers, notably readValues with
		// "inherit", can find this definition and its parent.
		parentStack.push(currentDefinition);

		// Parsing Gauge.
		int eventType;
		String name;
		boolean success = true;

		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

			name = parser.getName();

			// The event type is checked first because getName() is null for text events, and the
			// short-circuit keeps name.equals from being called on null.
			if ((eventType == XmlPullParser.END_TAG) && name.equals("gaugeDef")) {
				break;
			}

			// End tags of unknown children do not match gaugeDef and their start tags fall through
			// the switch, so elements inside an unrecognised wrapper are still dispatched as if
			// they were direct children.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			// Switching on a null String would throw NullPointerException; the start-tag filter
			// above guarantees that name is set here.
			switch (name) {

			case "gaugeDef":
				success = readGauge();
				break;
			case "visuals":
				success = readVisuals();
				break;
			case "values":
				success = readValues();
				break;
			case "strings":
				success = readStrings();
				break;
			// string and setting are also accepted directly under gaugeDef, without their plural
			// wrappers.
			case "string":
				success = readString();
				break;
			case "triggers":
				readTriggers();
				break;
			case "settings":
				success = readSettings();
				break;
			case "setting":
				success = readSetting();
				break;
			}
		}

		// Popping and restoring makes elements after a nested gaugeDef attach to the enclosing
		// definition again; once the root is popped, currentDefinition keeps pointing at it.
		parentStack.pop();

		if (parentStack.size() > 0) {
			currentDefinition = parentStack.lastElement();
		}

		return success;
	}

	/**
	 * Gives the current definition a fresh visual tree and pushes it as the layout that receives
	 * top-level visuals.
	 */
	private boolean readVisuals() throws IOException, XmlPullParserException {

		GaugeVisualDefinitionData visualData = new GaugeVisualDefinitionData();

		currentDefinition.setVisuals(visualData);

		// Add visual to layout stack.
		layoutStack.add(visualData);

		// The visuals entry is not popped here, so it stays the target for later visuals until
		// another layout is pushed over it.
		return readVisualElements("visuals");
	}

	/**
	 * Shared loop for visuals, layout and layout_choice bodies that stops at the end tag named
	 * closingTagName. Nested containers consume their own end tags first, so an inner "layout" end
	 * does not stop an outer one.
	 */
	private boolean readVisualElements(String closingTagName) throws IOException, XmlPullParserException {

		int eventType;
		String name;
		// Holds only the most recent child's result.
		boolean success = true;

		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

			name = parser.getName();

			if ((eventType == XmlPullParser.END_TAG) && name.equals(closingTagName)) {
				break;
			}

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			// Each leaf reader reads only the current start tag's attributes and does not advance
			// the parser, so this loop passes over its end tag; unknown tag names are ignored the
			// same way.
			switch (name) {
			case "cluster_group":
				success = readClusterGroup();
				break;
			case "cluster_icon":
				success = readClusterIcon();
				break;
			case "bar":
				success = readBar();
				break;
			case "layout":
				success = readLayout();
				break;
			case "layout_choice":
				success = readLayoutChoice();
				break;
			case "image":
				success = readImage();
				break;
			case "arc_arrow":
				success = readArcArrow();
				break;
			case "straight_arrow":
				success = readStraightArrow();
				break;
			case "text":
				success = readTextTag();
				break;
			case "button":
				success = readButton();
				break;
			case "slider":
				success = readSlider();
				break;
			case "circular_gauge":
				success = readCircularGauge();
				break;
			case "jukebox":
				success = readJukebox();
				break;
			case "gauge_container":
				success = readGaugeContainer();
				break;
			case "time":
				success = readTime();
				break;
			case "event_view":
				success = readEventView();
				break;
			case "drag_helper":
				success = readDragHelper();
				break;
			}
		}

		return success;
	}

	/**
	 * Leaf reader for one setting; it reads attributes only and stores the result in the current
	 * definition's settings under the id attribute.
	 */
	private boolean readSetting() {

		GaugeSettingData newSetting = new GaugeSettingData();

		String idString = parser.getAttributeValue(null, "id");
		String nameString = parser.getAttributeValue(null, "name");
		String typeString = parser.getAttributeValue(null, "type");
		String defaultValueString = parser.getAttributeValue(null, "defaultValue");
		String minValueString = parser.getAttributeValue(null, "minValue");
		String maxValueString = parser.getAttributeValue(null, "maxValue");
		String stepString = parser.getAttributeValue(null, "step");

		if (idString != null) {
			newSetting.setId(idString);
		}

		if (nameString != null) {
			newSetting.setName(nameString);
		}

		if (typeString != null) {
			newSetting.setType(typeString);
		}

		if (defaultValueString != null) {

			// Handle boolean value
			switch (defaultValueString) {
			// "true" and "false" become 1 and 0 so boolean and numeric settings can share a float.
			// Any other text goes to Float.valueOf, e.g. "2.5" gives 2.5, and non-numeric text
			// throws NumberFormatException.
			case "true":
				newSetting.setDefaultValue(1.0f);
				break;
			case "false":
				newSetting.setDefaultValue(0.0f);
				break;
			default:
				newSetting.setDefaultValue(Float.valueOf(defaultValueString));
				break;
			}

			// The current value starts at the default; without a defaultValue attribute it is left
			// as GaugeSettingData initialised it.
			newSetting.setCurrentValue(newSetting.getDefaultValue());
		}

		if (minValueString != null) {
			// Min, max and step are each parsed on their own, independently of one another and of
			// the default.
			newSetting.setMinValue(Float.valueOf(minValueString));
		}

		if (maxValueString != null) {
			newSetting.setMaxValue(Float.valueOf(maxValueString));
		}

		if (stepString != null) {
			newSetting.setStep(Float.valueOf(stepString));
		}

		// Add to current gauge settings.
		currentDefinition.getSettings().put(idString, newSetting);

		return true;
	}

	/**
	 * Leaf reader for one localised text entry with English and French forms.
	 */
	private boolean readString() {

		GaugeStringData newString = new GaugeStringData();

		String idString = parser.getAttributeValue(null, "id");
		String englishString = parser.getAttributeValue(null, "en");
		String frenchString = parser.getAttributeValue(null, "fr");

		if (englishString != null) {
			newString.setEnglishValue(englishString);
		}

		if (frenchString != null) {
			newString.setFrenchValue(frenchString);
		}

		// An entry without an id is built but never stored, so it cannot be looked up.
		if (idString != null) {
			newString.setId(idString);

			// Add to current gauge strings.
			currentDefinition.getStrings().put(idString, newString);
		}

		return true;
	}

	/**
	 * Reads string children until the strings end tag; tags other than string are ignored.
	 */
	private boolean readStrings() throws IOException, XmlPullParserException {

		int eventType;
		String name;
		boolean success = true;

		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

			name = parser.getName();

			if ((eventType == XmlPullParser.END_TAG) && name.equals("strings")) {
				break;
			}

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			switch (name) {
			case "string":
				success = readString();
				break;
			}
		}

		return success;
	}

	/**
	 * Same loop shape as readStrings, but for setting children.
	 */
	private boolean readSettings() throws IOException, XmlPullParserException {

		int eventType;
		String name;
		boolean success = true;

		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

			name = parser.getName();

			if ((eventType == XmlPullParser.END_TAG) && name.equals("settings")) {
				break;
			}

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			switch (name) {
			case "setting":
				success = readSetting();
				break;
			}
		}

		return success;
	}

	/**
	 * Builds the value-content block for the current definition, then reads its value children
	 * into it.
	 */
	private boolean readValues() throws IOException, XmlPullParserException {

		GaugeContentDefinitionData newValues = new GaugeContentDefinitionData();

		String typeString = parser.getAttributeValue(null, "type");
		String touchString = parser.getAttributeValue(null, "touch");
		String maskInvertString = parser.getAttributeValue(null, "maskInvert");
		String maskURLString = parser.getAttributeValue(null, "mask");
		String isRangeString = parser.getAttributeValue(null, "isRange");

		if (typeString != null) {

			if (typeString.equals("inherit")) {

				// Index size-2 is the enclosing definition, since the top of the stack is the
				// definition being read; on the root gauge the index is -1 and get throws, which
				// fails the parse.
				GaugeDefinitionData parentDef = parentStack.get(parentStack.size() - 2);

				// The clone starts from the parent's values and the attributes below override it;
				// the next line sets its type to "inherit".
				newValues = parentDef.getValues().clone();
			}

			newValues.setType(typeString);
		}

		if (touchString != null) {

			String[] touchArray = touchString.split(",");
			newValues.setTouch(new GRect(touchArray[0], touchArray[1], touchArray[2], touchArray[3]));
		}

		// This must run before the child loop because readValue writes into
		// currentDefinition.getValues(); the object is still modified through the same reference
		// afterwards.
		currentDefinition.setValues(newValues);

		if (maskInvertString != null) {
			// Only the text "1" turns the flag on; "true" or any other text gives false.
			newValues.setMaskInvert(maskInvertString.equalsIgnoreCase("1"));
		}

		if (maskURLString != null) {

			// BitmapFactory.decodeFile gives null when the file is missing or cannot be decoded,
			// and the result is wrapped as returned.
			Bitmap maskBitmap = BitmapFactory.decodeFile(filesPath + maskURLString);
			newValues.setMask(new BitmapDrawable(GlobalFunctions.appContext.getResources(), maskBitmap));
		}

		if (isRangeString != null) {
			newValues.setRange(isRangeString.equalsIgnoreCase("1"));
		}

		int eventType;
		String name;
		boolean success = true;

		// The loop ends at the values end tag, and each value tag before it is read into the block
		// set above.
		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

			name = parser.getName();

			if ((eventType == XmlPullParser.END_TAG) && name.equals("values")) {
				break;
			}

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			switch (name) {
			case "value":
				success = readValue();
				break;
			}
		}

		return success;
	}

	/**
	 * Leaf reader for one value definition; each numeric attribute is kept as its raw text inside
	 * a NumberData.
	 */
	private boolean readValue() {

		GaugeValueDefinitionData newValues = new GaugeValueDefinitionData();

		String idString = parser.getAttributeValue(null, "id");
		String typeString = parser.getAttributeValue(null, "type");
		String minString = parser.getAttributeValue(null, "min");
		String maxString = parser.getAttributeValue(null, "max");
		String minIntervalString = parser.getAttributeValue(null, "minInterval");
		String multiplierString = parser.getAttributeValue(null, "multiplier");
		String maxDecimalsString = parser.getAttributeValue(null, "maxDecimal");

		if (idString != null) {
			newValues.setId(idString);
		}

		if (typeString != null) {
			newValues.setType(typeString);
		}

		if (minString != null) {
			newValues.setMin(new NumberData(minString));
		}

		if (maxString != null) {
			newValues.setMax(new NumberData(maxString));
		}

		if (minIntervalString != null) {
			newValues.setMinInterval(new NumberData(minIntervalString));
		}

		if (multiplierString != null) {
			newValues.setMultiplier(new NumberData(multiplierString));
		}

		if (maxDecimalsString != null) {
			newValues.setMaxDecimals(new NumberData(maxDecimalsString));
		}

		// Add to current gauge value.
		currentDefinition.getValues().getValues().put(idString, newValues);

		return true;
	}

	/**
	 * Reads the attributes shared by every visual element into the given object. Each visual
	 * reader calls it, and because it does not move the parser, callers may read their own
	 * attributes before or after it.
	 */
	private void readVisual(GaugeVisualElementData newVisual) {

		String idString = parser.getAttributeValue(null, "id");
		String posString = parser.getAttributeValue(null, "pos");
		String gravityString = parser.getAttributeValue(null, "gravity");
		String weightString = parser.getAttributeValue(null, "weight");
		String minSizeString = parser.getAttributeValue(null, "minSize");
		String ratioString = parser.getAttributeValue(null, "ratio");
		String opacityString = parser.getAttributeValue(null, "alpha");
		String hiddenString = parser.getAttributeValue(null, "hidden");

		if (idString != null) {
			newVisual.setId(idString);
		}

		if (posString != null) {

			String[] posArray = posString.split(",");
			newVisual.setPos(new GRect(posArray[0], posArray[1], posArray[2], posArray[3]));
		}

		if (gravityString != null) {

			// split takes a regex, so the bar is escaped; an unescaped "|" would split between
			// every character. For "left|top" the loop ORs the left and top flags together.
			String[] gravityStringArray = gravityString.split("\\|");
			int gravity = 0;

			// Gauge-specific gravity flags (not android.view.Gravity values).
			for (String direction : gravityStringArray) {

				// Unknown words add no flag, so "middle" on its own leaves gravity at 0.
				switch (direction) {
				case "left":
					gravity |= GaugeVisualElementData.GAUGE_GRAVITY_LEFT;
					break;
				case "right":
					gravity |= GaugeVisualElementData.GAUGE_GRAVITY_RIGHT;
					break;
				case "top":
					gravity |= GaugeVisualElementData.GAUGE_GRAVITY_TOP;
					break;
				case "bottom":
					gravity |= GaugeVisualElementData.GAUGE_GRAVITY_BOTTOM;
					break;
				case "center":
					gravity |= 0x12;
					break;
				case "centerHorizontal":
					gravity |= GaugeVisualElementData.GAUGE_GRAVITY_CENTER_HORIZONTAL;
					break;
				case "centerVertical":
					gravity |= GaugeVisualElementData.GAUGE_GRAVITY_CENTER_VERTICAL;
					break;
				}
			}

			newVisual.setGravity(gravity);
		}

		if (weightString != null) {
			newVisual.setWeight(new NumberData(weightString));
		}

		if (minSizeString != null) {

			String[] minSizeArray = minSizeString.split(",");
			// minSize and ratio are both "a,b" pairs; fewer than two parts throws.
			newVisual.setMinSize(new GSize(minSizeArray[0], minSizeArray[1]));
		}

		if (ratioString != null) {

			String[] ratioArray = ratioString.split(",");
			newVisual.setRatio(new GSize(ratioArray[0], ratioArray[1]));
		}

		if (opacityString != null) {
			newVisual.setAlpha(new NumberData(opacityString));
		}

		if (hiddenString != null) {
			newVisual.setHidden(new NumberData(hiddenString));
		}
	}

	/**
	 * Leaf image reader that decodes the normal and light-theme bitmaps and appends the image to
	 * the current layout.
	 */
	private boolean readImage() {

		GaugeImageData newImage = new GaugeImageData();

		String fileString = parser.getAttributeValue(null, "img");
		String fileLightString = parser.getAttributeValue(null, "imgLight");

		readVisual(newImage);

		if (fileString != null) {

			// The literal "icon" loads no bitmap; only the name is stored and the drawable is left
			// unset here.
			if (!fileString.equals("icon")) {

				Bitmap imgBitmap = BitmapFactory.decodeFile(filesPath + fileString);
				newImage.setDrawable(new BitmapDrawable(GlobalFunctions.appContext.getResources(), imgBitmap));
			}
			newImage.setFile(fileString);
		}

		if (fileLightString != null) {

			if (!fileLightString.equals("icon")) {
				Bitmap imgBitmap = BitmapFactory.decodeFile(filesPath + fileLightString);
				newImage.setDrawableLight(new BitmapDrawable(GlobalFunctions.appContext.getResources(), imgBitmap));
			}

			newImage.setFileLight(fileLightString);
		}

		// Uses the innermost open layout, so the image becomes a child of the nearest enclosing
		// layout, layout_choice or visuals block.
		GaugeLayoutData visuals = layoutStack.lastElement();
		visuals.getChildren().add(newImage);

		return true;
	}

	/**
	 * Shared by arc and straight arrows: reads the bitmaps plus the start and end segments.
	 */
	private void readArrow(GaugeArrowData data) {

		String fileString = parser.getAttributeValue(null, "img");
		String fileLightString = parser.getAttributeValue(null, "imgLight");
		String endString = parser.getAttributeValue(null, "end");
		String startString = parser.getAttributeValue(null, "start");

		readVisual(data);

		if (fileString != null) {

			Bitmap arrowBitmap = BitmapFactory.decodeFile(filesPath + fileString);
			data.setImage(new BitmapDrawable(GlobalFunctions.appContext.getResources(), arrowBitmap));
		}

		if (fileLightString != null) {

			Bitmap arrowLightBitmap = BitmapFactory.decodeFile(filesPath + fileLightString);
			data.setImageLight(new BitmapDrawable(GlobalFunctions.appContext.getResources(), arrowLightBitmap));
		}

		if (startString != null) {

			// start and end hold four numbers "x1,y1,x2,y2": the first pair becomes the origin
			// point and the second the ending point, e.g. "0,0,10,5" gives origin (0,0) and ending
			// (10,5).
			String[] startArray = startString.split(",");
			GPoint startOrigin = new GPoint(startArray[0], startArray[1]);
			GPoint startEnding = new GPoint(startArray[2], startArray[3]);

			data.setStartOrigin(startOrigin);
			data.setStartEnding(startEnding);
		}

		if (endString != null) {

			String[] endArray = endString.split(",");
			GPoint endOrigin = new GPoint(endArray[0], endArray[1]);
			GPoint endEnding = new GPoint(endArray[2], endArray[3]);

			data.setEndOrigin(endOrigin);
			data.setEndEnding(endEnding);
		}
	}

	/**
	 * Arc arrow: the arrow attributes plus direction, arc ratio, anchor and pivot, appended to the
	 * current layout.
	 */
	private boolean readArcArrow() {

		GaugeArcArrowData newData = new GaugeArcArrowData();

		String directionString = parser.getAttributeValue(null, "direction");
		String anchorString = parser.getAttributeValue(null, "anchor");
		String pivotString = parser.getAttributeValue(null, "pivot");
		String arcRatioString = parser.getAttributeValue(null, "arcRatio");

		readArrow(newData);

		if (directionString != null) {
			newData.setDirection(directionString);
		}

		if (arcRatioString != null) {

			String[] arcRatioArray = arcRatioString.split(",");
			newData.setArcRatio(new GSize(arcRatioArray[0], arcRatioArray[1]));
		}

		if (anchorString != null) {

			String[] anchorArray = anchorString.split(",");
			newData.setAnchor(new GPoint(anchorArray[0], anchorArray[1]));
		}

		if (pivotString != null) {

			String[] pivotArray = pivotString.split(",");
			newData.setPivot(new GPoint(pivotArray[0], pivotArray[1]));
		}

		GaugeLayoutData visuals = layoutStack.lastElement();
		visuals.getChildren().add(newData);

		return true;
	}

	private boolean readStraightArrow() {

		GaugeStraightArrowData newData = new GaugeStraightArrowData();

		String orientationString = parser.getAttributeValue(null, "orientation");

		readArrow(newData);

		// Unlike the other optional attributes, orientation is set even when it is absent, passing
		// null.
		newData.setOrientation(orientationString);

		// Add visual to current layout's children.
		GaugeLayoutData visuals = layoutStack.lastElement();
		visuals.getChildren().add(newData);

		return true;
	}

	/**
	 * Container reader: the new layout is added to the enclosing layout's children before it is
	 * pushed. Its body is then read with it as the target, and it is popped afterwards.
	 */
	private boolean readLayout() throws IOException, XmlPullParserException {

		GaugeLayoutData layoutData = new GaugeLayoutData();

		String typeString = parser.getAttributeValue(null, "type");
		String sizeString = parser.getAttributeValue(null, "size");

		readVisual(layoutData);

		if (typeString != null) {
			layoutData.setType(typeString);
		}

		if (sizeString != null) {

			String[] sizeArray = sizeString.split(",");
			layoutData.setSize(new GSize(sizeArray[0], sizeArray[1]));
		}

		// Add to current layout's children.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(layoutData);

		// Add to layout stack.
		layoutStack.push(layoutData);

		boolean success = readVisualElements("layout");

		// Popping restores the enclosing layout so siblings after this layout attach to the right
		// parent; without it they would end up inside this one.
		layoutStack.pop();

		return success;
	}

	/**
	 * Alternative layout stored under its condition in the enclosing layout's choices map instead
	 * of its children list; the condition text is also stored as the type.
	 */
	private boolean readLayoutChoice() throws IOException, XmlPullParserException {

		GaugeLayoutData layoutData = new GaugeLayoutData();

		String conditionString = parser.getAttributeValue(null, "condition");

		readVisual(layoutData);

		if (conditionString != null) {
			layoutData.setType(conditionString);
		}

		// Add as layout choice to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getLayoutChoices().put(conditionString, layoutData);

		// Add to layout stack.
		layoutStack.push(layoutData);

		// The choice's contents end at its own "layout_choice" end tag. Nested layouts
		// consume their own end tags first.
		boolean success = readVisualElements("layout_choice");

		layoutStack.pop();

		return success;
	}

	/**
	 * Text reader for value, font, alignment, type and two colors; the result is appended to the
	 * current layout.
	 */
	private boolean readTextTag() {

		GaugeTextData textData = new GaugeTextData();

		String fontString = parser.getAttributeValue(null, "font");
		String alignString = parser.getAttributeValue(null, "align");
		String colorString = parser.getAttributeValue(null, "color");
		String colorLightString = parser.getAttributeValue(null, "colorLight");
		String typeString = parser.getAttributeValue(null, "type");
		String valueString = parser.getAttributeValue(null, "value");

		readVisual(textData);

		if (valueString != null) {
			// The raw value is stored first; a static text replaces it below with a localised
			// string.
			textData.setValue(new NumberData(valueString));
		}

		if (fontString != null) {
			try {
				// Typeface.createFromFile throws for a missing or unreadable font; the error is
				// printed and the text keeps its default font.
				textData.setFont(Typeface.createFromFile(filesPath + fontString));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (alignString != null) {

			// Unknown align words leave the alignment unset.
			switch (alignString) {
			case "left":
				textData.setAlign(Gravity.LEFT | Gravity.START);
				break;
			case "center":
				textData.setAlign(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				break;
			case "right":
				textData.setAlign(Gravity.END | Gravity.RIGHT);
				break;
			}
		}

		if (typeString != null) {

			textData.setType(typeString);

			if (typeString.equals("static")) {

				if (valueString != null) {

					// The lookup uses strings already parsed into this definition, so string
					// entries must come before the text element in the XML; otherwise stringData
					// is null and the raw value stays.
					GaugeStringData stringData = currentDefinition.getStrings().get(valueString);
					if (stringData != null) {

						// Only a default locale language of "en" selects English; every other
						// language gets the French form.
						if ((Locale.getDefault().getLanguage().equals("en"))) {
							textData.setValue(new NumberData(stringData.getEnglishValue()));
						} else {
							textData.setValue(new NumberData(stringData.getFrenchValue()));
						}
					}
				}
			}
		}

		// Colors are given as "r,g,b,a" and packed as ARGB.
		if (colorString != null) {

			// Example "255,0,0,255": 0 + 0*256 + 255*65536 + 255*16777216. The last product
			// overflows int and wraps to -16777216, and the sum -65536 is 0xFFFF0000, opaque red.
			// Four parts are required, and each must be 0 to 255 or the bytes spill into each
			// other.
			String[] colorArray = colorString.split(",");
			textData.setColor(Integer.parseInt(colorArray[2]) + (Integer.parseInt(colorArray[1])) * 256
					+ Integer.parseInt(colorArray[0]) * 256 * 256 + Integer.parseInt(colorArray[3]) * 256 * 256 * 256);
		}

		if (colorLightString != null) {

			String[] colorLightArray = colorLightString.split(",");
			// Same packing as color, for the light theme.
			textData.setColorLight(Integer.parseInt(colorLightArray[2]) + Integer.parseInt(colorLightArray[1]) * 256
					+ Integer.parseInt(colorLightArray[0]) * 256 * 256
					+ Integer.parseInt(colorLightArray[3]) * 256 * 256 * 256);
		}

		// Add to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(textData);

		return true;
	}

	/**
	 * Button reader for the normal and light-theme images plus a title, appended to the current
	 * layout.
	 */
	private boolean readButton() {

		GaugeButtonData newButton = new GaugeButtonData();

		String fileString = parser.getAttributeValue(null, "img");
		String fileLightString = parser.getAttributeValue(null, "imgLight");
		String titleString = parser.getAttributeValue(null, "title");

		readVisual(newButton);

		if (fileString != null) {

			Bitmap buttonBitmap = BitmapFactory.decodeFile(filesPath + fileString);
			newButton.setImage(new BitmapDrawable(GlobalFunctions.appContext.getResources(), buttonBitmap));
		}

		if (fileLightString != null) {

			Bitmap buttonLightBitmap = BitmapFactory.decodeFile(filesPath + fileLightString);
			newButton.setImageLight(new BitmapDrawable(GlobalFunctions.appContext.getResources(), buttonLightBitmap));
		}

		if (titleString != null) {
			newButton.setTitle(titleString);
		}

		// Add to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(newButton);

		return true;
	}

	/**
	 * Slider reader; the plus and minus attributes are stored as button ids, and the slider is
	 * appended to the current layout.
	 */
	private boolean readSlider() {

		GaugeSliderData newData = new GaugeSliderData();

		String orientationString = parser.getAttributeValue(null, "orientation");
		String plusString = parser.getAttributeValue(null, "plus");
		String minusString = parser.getAttributeValue(null, "minus");

		readVisual(newData);

		if (orientationString != null) {
			newData.setOrientation(orientationString);
		}

		if (plusString != null) {
			newData.setPlusButtonId(plusString);
		}

		if (minusString != null) {
			newData.setMinusButtonId(minusString);
		}

		// Add to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(newData);

		return true;
	}

	/**
	 * Jukebox element with only the common visual attributes.
	 */
	private boolean readJukebox() {

		GaugeJukeboxData newData = new GaugeJukeboxData();

		readVisual(newData);

		// Add to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(newData);

		return true;
	}

	/**
	 * Time element; align is stored as its raw string here, unlike readTextTag, which maps it to
	 * Gravity flags.
	 */
	private boolean readTime() {

		GaugeTimeData newData = new GaugeTimeData();

		String fontString = parser.getAttributeValue(null, "font");
		String alignString = parser.getAttributeValue(null, "align");

		readVisual(newData);

		if (fontString != null) {
			try {
				newData.setFont(Typeface.createFromFile(filesPath + fontString));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (alignString != null) {
			newData.setAlign(alignString);
		}

		// Add to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(newData);

		return true;
	}

	/**
	 * Event view with only the common visual attributes.
	 */
	private boolean readEventView() {

		GaugeEventViewData newData = new GaugeEventViewData();

		readVisual(newData);

		// Add to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(newData);

		return true;
	}

	/**
	 * Drag helper that reads setting, direction and anchor attributes and is appended to the
	 * current layout.
	 */
	private boolean readDragHelper() {

		GaugeDragHelperData newData = new GaugeDragHelperData();

		String settingString = parser.getAttributeValue(null, "setting");
		String directionString = parser.getAttributeValue(null, "direction");
		String anchorString = parser.getAttributeValue(null, "anchor");

		readVisual(newData);

		if (settingString != null) {
			newData.setSetting(settingString);
		}

		if (directionString != null) {
			newData.setDirection(directionString);
		}

		if (anchorString != null) {
			newData.setAnchor(new NumberData(anchorString));
		}

		// Add to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(newData);

		return true;
	}

	/**
	 * Gauge container: the layout mode is parsed by MapValueDisplayMode.parseMode, and the cell
	 * colors are split on commas and passed to ColorData as a list.
	 */
	private boolean readGaugeContainer() {
		GaugeContainerData newContainerData = new GaugeContainerData();

		String layoutString = parser.getAttributeValue(null, "layout");
		String cellColorString = parser.getAttributeValue(null, "cellColor");

		readVisual(newContainerData);

		if (layoutString != null) {
			newContainerData.setLayout(MapValueDisplayMode.parseMode(layoutString));
		}

		if (cellColorString != null) {
			// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList.
			ArrayList<String> colors = new ArrayList<String>(Arrays.asList(cellColorString.split(",")));
			newContainerData.setCellColor(new ColorData(colors));
		}

		// Add to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(newContainerData);

		return true;
	}

	/**
	 * Cluster icon; the type is read after the common attributes, which works because readVisual
	 * does not advance the parser.
	 */
	private boolean readClusterIcon() {
		GaugeClusterIconData clusterIconData = new GaugeClusterIconData();

		readVisual(clusterIconData);

		String typeString = parser.getAttributeValue(null, "type");

		if (typeString != null) {
			clusterIconData.setType(typeString);
		}

		// Add to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(clusterIconData);

		return true;
	}

	/**
	 * Cluster group with the common attributes only; tags nested inside it in the XML are read by
	 * the enclosing loop and land in the same layout as its siblings.
	 */
	private boolean readClusterGroup() {

		GaugeClusterGroupData newClusterGroupData = new GaugeClusterGroupData();

		readVisual(newClusterGroupData);

		// Add to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(newClusterGroupData);

		return true;
	}

	/**
	 * Bar reader; mask and fill are kept as raw Bitmaps rather than drawables, with start and end
	 * segments in the same "x1,y1,x2,y2" form as arrows.
	 */
	private boolean readBar() {
		GaugeBarData barData = new GaugeBarData();

		String maskImageString = parser.getAttributeValue(null, "mask");
		String fillImageString = parser.getAttributeValue(null, "fill");
		String endString = parser.getAttributeValue(null, "end");
		String startString = parser.getAttributeValue(null, "start");

		readVisual(barData);

		if (maskImageString != null) {
			barData.setMask(BitmapFactory.decodeFile(filesPath + maskImageString));
		}

		if (fillImageString != null) {
			barData.setFill(BitmapFactory.decodeFile(filesPath + fillImageString));
		}

		if (startString != null) {
			String[] startArray = startString.split(",");
			GPoint startOrigin = new GPoint(startArray[0], startArray[1]);
			GPoint startEnding = new GPoint(startArray[2], startArray[3]);

			barData.setStartOrigin(startOrigin);
			barData.setStartEnding(startEnding);
		}

		if (endString != null) {
			String[] endArray = endString.split(",");
			GPoint endOrigin = new GPoint(endArray[0], endArray[1]);
			GPoint endEnding = new GPoint(endArray[2], endArray[3]);

			barData.setEndOrigin(endOrigin);
			barData.setEndEnding(endEnding);
		}

		// Add to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(barData);

		return true;
	}

	/**
	 * Circular gauge reader for font, direction, number and notch sizes and the start and end
	 * values, appended to the current layout.
	 */
	private boolean readCircularGauge() {
		GaugeCircularGaugeData circularGaugeData = new GaugeCircularGaugeData();

		String numbersFontString = parser.getAttributeValue(null, "font");
		String directionString = parser.getAttributeValue(null, "direction");
		String endString = parser.getAttributeValue(null, "end");
		String startString = parser.getAttributeValue(null, "start");
		String numberSizeString = parser.getAttributeValue(null, "numberSize");
		String notchSizeString = parser.getAttributeValue(null, "notchSize");

		readVisual(circularGaugeData);

		if (numbersFontString != null) {
			try {
				circularGaugeData.setFont(Typeface.createFromFile(filesPath + numbersFontString));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (directionString != null) {

			// Only "inverted", in any letter case, gives counter-clockwise; any other direction
			// text gives clockwise, and a missing attribute leaves the default.
			if (directionString.equalsIgnoreCase("inverted")) {
				circularGaugeData.setDirection(GaugeCircularGaugeData.GaugeCircularDirection.CounterClockwise);
			} else {
				circularGaugeData.setDirection(GaugeCircularGaugeData.GaugeCircularDirection.Clockwise);
			}
		}

		if (numberSizeString != null) {
			String[] numberSizeArray = numberSizeString.split(",");
			circularGaugeData.setNumberSize(new GSize(numberSizeArray[0], numberSizeArray[1]));
		}

		if (notchSizeString != null) {
			String[] notchSizeArray = notchSizeString.split(",");
			circularGaugeData.setNotchSize(new GSize(notchSizeArray[0], notchSizeArray[1]));
		}

		// start and end are single numbers here, unlike the four-part segments of arrows and bars.
		if (startString != null) {
			circularGaugeData.setStart(new NumberData(startString));
		}

		if (endString != null) {
			circularGaugeData.setEnd(new NumberData(endString));
		}

		// Add to current layout.
		GaugeLayoutData currentLayout = layoutStack.lastElement();
		currentLayout.getChildren().add(circularGaugeData);

		return true;
	}

	/**
	 * Reads trigger children until the triggers end tag; other tags are ignored.
	 */
	private boolean readTriggers() throws IOException, XmlPullParserException {

		int eventType;
		String name;
		boolean success = true;

		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

			name = parser.getName();

			if ((eventType == XmlPullParser.END_TAG) && name.equals("triggers")) {
				break;
			}

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			switch (name) {
			case "trigger":
				success = readTrigger();
				break;
			}
		}

		return success;
	}

	/**
	 * Trigger reader that stores the condition and the low and high bounds, then reads its color
	 * events.
	 */
	private boolean readTrigger() throws IOException, XmlPullParserException {
		GaugeTriggerData gaugeTrigger = new GaugeTriggerData();

		String conditionString = parser.getAttributeValue(null, "condition");
		String lowString = parser.getAttributeValue(null, "lowValue");
		String highString = parser.getAttributeValue(null, "highValue");

		if (conditionString != null) {
			gaugeTrigger.setCondition(conditionString);
		}

		if (lowString != null) {
			gaugeTrigger.setLowValue(new NumberData(lowString));
		}

		if (highString != null) {
			gaugeTrigger.setHighValue(new NumberData(highString));
		}

		// Add to current gauge.
		currentDefinition.getTriggers().add(gaugeTrigger);

		int eventType;
		String name;
		boolean success = true;

		// The trigger was added before this loop because the event readers attach to the last
		// trigger in the list; adding it afterwards would send its events to the previous trigger,
		// or fail on an empty list.
		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

			name = parser.getName();

			if ((eventType == XmlPullParser.END_TAG) && name.equals("trigger")) {
				break;
			}

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			switch (name) {
			case "change_color":
				success = readChangeColorEvent();
				break;
			case "color_gradient":
				success = readColorGradientEvent();
				break;
			}
		}

		return success;
	}

	/**
	 * Common event attribute: the id of the visual the event acts on, stored as text.
	 */
	private void readEvent(GaugeEventData event) {
		String visualString = parser.getAttributeValue(null, "visual");

		if (visualString != null) {
			event.setVisualId(visualString);
		}
	}

	private boolean readChangeColorEvent() {
		GaugeChangeColorEventData changeColorEvent = new GaugeChangeColorEventData();

		String colorString = parser.getAttributeValue(null, "color");

		readEvent(changeColorEvent);

		if (colorString != null) {
			// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
			// IllegalArgumentException for unknown text, which fails the parse.
			changeColorEvent.setColor(Color.parseColor(colorString));
		}

		// The event belongs to the trigger that readTrigger appended last.
		GaugeTriggerData currentTrigger = currentDefinition.getTriggers()
				.get(currentDefinition.getTriggers().size() - 1);
		currentTrigger.getEvents().add(changeColorEvent);

		return true;
	}

	/**
	 * Gradient event; both end colors are parsed with Color.parseColor.
	 */
	private boolean readColorGradientEvent() {
		GaugeColorGradientEventData changeColorGradientEvent = new GaugeColorGradientEventData();

		String startColor = parser.getAttributeValue(null, "startColor");
		String endColor = parser.getAttributeValue(null, "endColor");

		readEvent(changeColorGradientEvent);

		if (startColor != null) {
			changeColorGradientEvent.setStartColor(Color.parseColor(startColor));
		}

		if (endColor != null) {
			changeColorGradientEvent.setEndColor(Color.parseColor(endColor));
		}

		// Same attachment rule as readChangeColorEvent.
		GaugeTriggerData currentTrigger = currentDefinition.getTriggers()
				.get(currentDefinition.getTriggers().size() - 1);
		currentTrigger.getEvents().add(changeColorGradientEvent);

		return true;
	}
}
