/*
 * Reads an XML string of ECU definitions and loads it into the shared CarDataModel instance, so
 * the results land in the model and not in a return value. parseXML finds each ecus element and
 * hands it to readEcus, which sends each child to its reader: ecu, full, events or hardcodedLVs.
 * ECU values pass down through readValues, readValue, parsePerma and readStates, which share the
 * current ECU, value, state, platform ID and duplicate flag through fields instead of parameters.
 * Call setEcuMode before parseXML, because the mode decides whether values go into existing ECUs,
 * into empty copies or into one synthetic ECU.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.PermaValueData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.ConverterData;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.ResultData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EcuValuesXMLParser extends GapXMLParser {

	/**
	 * ECU that readValue attaches values to; readEcu replaces it with a new object for each ecu
	 * element.
	 */
	private EcuData currentEcu;
	/**
	 * State being built; readState makes a new one each call and appends it to currentValue's
	 * state list.
	 */
	private StateData currentState;
	/**
	 * Value being built; readState writes into whatever this points to, so readLV points it at its
	 * own LV before reading nested states.
	 */
	private ValueData currentValue;

	/**
	 * Result list for the event being read; readEvent creates it and readResult appends to it, so
	 * readResult only works inside readEvent.
	 */
	private ArrayList<ResultData> resultsArray;

	/**
	 * Selects the merge strategy in readEcu, readValue and parsePerma; the comments in parseXML
	 * list the meaning of 0, 1 and 2.
	 */
	private int ecuMode;
	/**
	 * Set by parsePerma only in mode 2, when the perma ID is already in the CCF map; readValue
	 * resets it for each value before parsePerma can set it.
	 */
	private boolean isDuplicatedValue;
	/**
	 * Platform of the last perma parsed; it is never reset between values or ECUs, so readEcu's
	 * platform checks use whichever value came last.
	 */
	private int platformID;

	/**
	 * The field starts at 0, so a parser that never gets this call runs in replace-existing mode.
	 */
	public void setEcuMode(int mode) {
		ecuMode = mode;
	}

	@Override
	public boolean parseXML(String dataToParse) {
		boolean finalValue = false;
		// 0 replaces the values of the existing ECUs
		// 1 fills empty copies of the existing ECUs
		// 2 is the full CCF file

		try {
			StringReader stringReader = new StringReader(dataToParse);
			// With namespace processing off, prefixed tags keep their prefix in getName() and will
			// not match the plain names compared below.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stringReader);

			boolean continueParse = true;

			// Only start tags matter at this level; every element other than ecus is skipped,
			// however deep it goes.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// Starts by looking for the ecus tag
				if (name.equals("ecus")) {
					// Each ecus element overwrites the flag, so only the last one read decides the
					// return value.
					continueParse = readEcus();
				} else {
					skip();
				}
			}

			// A document with no ecus element returns true, since continueParse keeps its initial
			// value.
			finalValue = continueParse;

		} catch (Exception e) {
			e.printStackTrace();
			finalValue = false;
		}

		return finalValue;
	}

	private boolean readEcus() throws XmlPullParserException, IOException {
		// These placeholders let readState and readValue find non-null targets even before the
		// first ecu or value element sets them.
		currentEcu = new EcuData();
		currentState = new StateData();
		currentValue = new ValueData(CarDataModel.getSharedInstance());

		if (currentEcu == null || currentState == null) {
			skip();
			return false;
		}

		boolean result = true;

		// Read the ECUs tag, start getting the list in the ecu's section
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("ecu")) {
				// result is overwritten by each child, so a failure in an earlier child is lost if
				// a later one succeeds.
				result = readEcu();
			} else if (name.equals("full")) {
				result = readFull();
			} else if (name.equals("events")) {
				result = readEvents();
			} else if (name.equals("hardcodedLVs")) {
				result = readLVs();
			} else {
				skip();
			}
		}

		return result;
	}

	/**
	 * Registers one extra file entry in the model from the full element's attributes and does not
	 * read its body.
	 */
	private boolean readFull() throws XmlPullParserException, IOException {
		boolean result;
		String fileId = parser.getAttributeValue(null, "fileId");
		String buildId = parser.getAttributeValue(null, "buildId");
		String name = parser.getAttributeValue(null, "name");

		ExtraFileData newData = null;

		String fileName = name;
		int fileNumber = 0;

		// A name attribute makes a file-list entry; without it, fileId and buildId must both be
		// numeric, for example fileId="12" buildId="3" gives file 12 build 3, otherwise parseInt
		// throws.
		if (fileName != null) {
			newData = new ExtraFileData(fileName, ExtraFileData.FILE_TYPE_FILELIST);
		} else {
			fileNumber = Integer.parseInt(fileId);
			int buildNumber = Integer.parseInt(buildId);

			newData = new ExtraFileData(fileNumber, buildNumber, ExtraFileData.FILE_TYPE_VALUES);
		}

		CarDataModel carData = CarDataModel.getSharedInstance();

		carData.getExtraFiles().add(newData);

		result = true;

		while (parser.next() != XmlPullParser.END_TAG) {
			skip();
		}

		return result;
	}

	private boolean readEcu() throws XmlPullParserException, IOException {

		boolean result = true;

		// Takes the first attribute by position, whatever its name, as the ECU ID.
		String ecuID = parser.getAttributeValue(0);

		if (ecuMode == 0) {
			// for mode 0 we want to get exact ecu first
			currentEcu = CarDataModel.getSharedInstance().getEcus().get(Integer.parseInt(ecuID));
		} else if (ecuMode == 1) {
			currentEcu = CarDataModel.getSharedInstance().getEcus().get(Integer.parseInt(ecuID)); 
			// Mode 1 keeps the model's ECU untouched and fills a copy instead.
			currentEcu = currentEcu.makeEmptyCopy();
		} else {
			// this is so we get a valid ECU object for it
			currentEcu = new EcuData("Complete CCF (Untested)", -1, CarDataModel.getSharedInstance());
			currentEcu.setFitted(true);
			currentEcu.setEcuNetwork(EcuNetwork.UNKNOWN);
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			switch (name) {
			case "ids":
				// The ids section sets no add mode, so it reuses whatever mode the previous
				// section left, which matters for parsePerma.
				readValues();
				break;

			case "ios":
				// The add mode must be set before readValues, because parsePerma and readValue
				// branch on it for every value.
				CarDataModel.getSharedInstance().setAddMode(CarDataModel.ADD_IO);
				// In mode 0 the ECU's existing values are removed before each of these sections is
				// read, so the parsed values replace them as the opening comment describes.
				if (ecuMode == 0) {
					CarDataModel.getSharedInstance().removeValuesForEcu(currentEcu);
				}
				readValues();
				break;
			case "ccfs":
				CarDataModel.getSharedInstance().setAddMode(CarDataModel.ADD_CCF);
				if (ecuMode == 0) {
					CarDataModel.getSharedInstance().removeValuesForEcu(currentEcu);
				}

				readValues();

				break;
			case "states":
				readStates();
				break;
			case "lvs":

				CarDataModel.getSharedInstance().setAddMode(CarDataModel.ADD_LV);
				if (ecuMode == 0) {
					CarDataModel.getSharedInstance().removeValuesForEcu(currentEcu);
				}

				readValues();
				break;

			default:
				skip();
				break;
			}

		}

		// The full CCF ECU is published only when the last perma read belongs to the model's
		// platform; platformID comes from parsePerma, not from the ecu element.
		if (ecuMode == 2 && platformID == CarDataModel.getSharedInstance().getPlatformID()) {

			CarDataModel.getSharedInstance().setFullCCFEcu(currentEcu);
			ArrayList<ValueData> toBeRemoved = new ArrayList<ValueData>();

			for (ValueData value : CarDataModel.getSharedInstance().getFullCCFEcu().getConfigs()) {
				// A configuration with fewer than two states offers no choice and is dropped.
				if (value.getStates().size() < 2) {
					// if only one state, we can remove it ...
					toBeRemoved.add(value);
				} else {
					for (int i = 0; i < value.getStates().size(); i++) {
						StateData stateData = value.getStates().get(i);
						// A state is valid only if its min value fits inside the perma bit mask.
						// With mask 0x0F, min 0x06 gives 0x06 & 0x0F = 0x06 and the value is kept,
						// while min 0x30 gives 0x00, which differs, so the value is dropped.
						if ((stateData.getMinValue() & value.getPermanentIdentifier().getBitMask()) != stateData
								.getMinValue()) {
							// if we found a mismatch we can remove it.

							toBeRemoved.add(value);
							break;
						}
					}
				}
			}

			// Removal happens after the scan so the configs list is not changed while it is being
			// iterated.
			for (ValueData value : toBeRemoved) {
				// remove values that should not be there
				CarDataModel.getSharedInstance().getFullCCFEcu().getConfigs().remove(value);
			}

			// Dropped values are also taken out of the CCF perma map, keyed by the same base64 ID
			// that parsePerma used as the map key.
			for (ValueData value : toBeRemoved) {
				CarDataModel.getSharedInstance().getCcfPermaValues()
						.remove(value.getPermanentIdentifier().generateBase64ID());
			}
		}

		// In mode 1 the copied ECU is kept only if it received live values and its platform
		// matches; otherwise the copy is discarded.
		if (ecuMode == 1 && platformID == CarDataModel.getSharedInstance().getPlatformID()
				&& currentEcu.getLiveValues().size() > 0) {
			CarDataModel.getSharedInstance().getFullLVEcus().add(currentEcu);
		}

		return result;
	}

	private void readStates() throws XmlPullParserException, IOException {

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("state")) {
				readState(false);
			} else {
				skip();
			}

		}
	}

	/**
	 * fromAttributes true reads name, min and max from the state element's attributes, as in
	 * hardcodedLVs; false reads the sname, minv and maxv child elements, as in ecu values.
	 */
	private boolean readState(Boolean fromAttributes) throws XmlPullParserException, IOException {

		currentState = new StateData();

		if (fromAttributes) {
			// min and max are read only when a name attribute exists; without a name the state is
			// still appended, with its default values.
			if (parser.getAttributeValue(null, "name") != null) {

				String stateName = parser.getAttributeValue(null, "name");

				if (parser.getAttributeValue(null, "namefr") != null) {
					// only do so if it's french language
					if (Locale.getDefault().getLanguage().equals("fr")) {
						stateName = parser.getAttributeValue(null, "namefr");
					}
				}

				currentState.setStateName(stateName);

				if (parser.getAttributeValue(null, "min") != null) {
					String value = parser.getAttributeValue(null, "min");
					currentState.setMinValue(Integer.parseInt(value));
				}

				if (parser.getAttributeValue(null, "max") != null) {
					String value = parser.getAttributeValue(null, "max");
					currentState.setMaxValue(Integer.parseInt(value));
				}
			}
			// Any children of an attribute-style state are skipped so the parser ends on the
			// state's end tag.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				skip();
			}

		} else {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				switch (name) {
				case "sname":
					currentState.setStateName(readText());
					break;
				case "minv":
					currentState.setMinValue(Integer.parseInt(readText()));
					break;
				case "maxv":
					currentState.setMaxValue(Integer.parseInt(readText()));
					break;
				default:
					skip();
				}
			}
		}

		// The state goes to currentValue, so the caller must point currentValue at the owner
		// before calling.
		currentValue.getStates().add(currentState);

		return true;
	}

	private void readValues() throws XmlPullParserException, IOException {

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			if (name.equals("value")) {
				readValue();
			} else {
				skip();
			}
		}
	}

	/**
	 * Builds one value from its child elements, then stores it according to ecuMode and the add
	 * mode.
	 */
	private void readValue() throws XmlPullParserException, IOException {

		currentValue = new ValueData(CarDataModel.getSharedInstance());
		// The flag is cleared before the children are read because parsePerma may set it while the
		// perma element is read.
		isDuplicatedValue = false;

		currentValue.setParentECU(currentEcu);

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			switch (name) {
			case "base":

				// Numeric fields go through GlobalFunctions.tryParseInt, unlike the attribute
				// readers, which use Integer.parseInt and can throw.
				currentValue.setBase(GlobalFunctions.tryParseInt(readText()));

				break;
			case "vname":

				currentValue.setName(readText());
				break;
			case "vmax":

				currentValue.setMaxValue(GlobalFunctions.tryParseInt(readText()));
				break;
			case "vmin":
				currentValue.setMinValue(GlobalFunctions.tryParseInt(readText()));
				break;
			case "div":
				currentValue.setDivisor(GlobalFunctions.tryParseInt(readText()));
				break;
			case "mult":
				currentValue.setMultiplicator(GlobalFunctions.tryParseInt(readText()));
				break;
			case "states":
				readStates();
				// States are read before the flag is set, and readStates appends them to this
				// currentValue.
				currentValue.setValueType(currentValue.getValueType() | ValueData.LV_TYPE_STATE_MASK);
				break;
			case "nblv":
				int nbBytes = Integer.parseInt(readText());
				// Only a count of 4 changes the type; for example nblv 2 leaves the value type as
				// it was.
				if (nbBytes == 4) {
					currentValue.setValueType(currentValue.getValueType() | ValueData.LV_TYPE_4_VALUE_MASK);
				}
				break;
			case "vunit":
				currentValue.setUnit(readText());
				break;
			case "flags":
				currentValue.setDisplayFlags(GlobalFunctions.tryParseInt(readText()));
				break;
			case "offset":
				currentValue.setOffsetConv(GlobalFunctions.tryParseInt(readText()));
				break;
			case "maxd":
				currentValue.setMaxDecimals(GlobalFunctions.tryParseInt(readText()));
				break;
			case "perma":
				String permaStr = readText();
				// parsePerma may also record the value in the model's perma maps and set
				// platformID and isDuplicatedValue, which readValue and readEcu check later.
				parsePerma(permaStr);
				break;

			default:
				skip();
				break;
			}
		}

		if (ecuMode == 2) {
			currentValue.setFullValue(true);

			if (isDuplicatedValue) {
				// also add the value already stored for this perma
				currentEcu.getConfigs().add(CarDataModel.getSharedInstance().getCcfPermaValues().get(
						currentValue.getPermanentIdentifier().generateBase64ID()));
			}

			currentEcu.getConfigs().add(currentValue);
		} else if (ecuMode == 1) {
			currentValue.setFullValue(true);

			// In mode 1 only live values are attached to the copied ECU; values from ids, ios or
			// ccfs sections are read but not added to it.
			if (CarDataModel.getSharedInstance().getAddMode() == CarDataModel.ADD_LV) {
				if (isDuplicatedValue) {
					// also add the value already stored for this perma
					currentEcu.getLiveValues().add(CarDataModel.getSharedInstance().getLvPermaValues().get(
							currentValue.getPermanentIdentifier().generateBase64ID()));
				}

				currentEcu.getLiveValues().add(currentValue);
			}
		} else {
			// Mode 0 hands the value to the model, which links it to the existing ECU.
			CarDataModel.getSharedInstance().addValueToEcu(currentValue, currentEcu);
		}

	}

	private void parsePerma(String permaStr) {

		PermaValueData newPerma = new PermaValueData(permaStr);
		currentValue.setPermanentIdentifier(newPerma);

		// Updated for every perma, including those of other platforms, before the platform check
		// below.
		platformID = currentValue.getPermanentIdentifier().getPlatformID();

		// In mode 2 a value from another platform is kept off both perma maps and never marked
		// duplicate.
		if (ecuMode == 2 && platformID != CarDataModel.getSharedInstance().getPlatformID()) {
			// don't store if different platform
			return;
		}

		// The CCF map keeps the first value seen for each perma string, so later duplicates do not
		// overwrite it and in mode 2 they only raise the flag.
		if (CarDataModel.getSharedInstance().getAddMode() == CarDataModel.ADD_CCF) {
			// check that the perma value is unique
			// if not, we can skip it

			boolean shouldAdd = false;

			ValueData existingData = CarDataModel.getSharedInstance().getCcfPermaValues().get(permaStr);

			if (existingData != null) {

				if (ecuMode == 2) {
					isDuplicatedValue = true;
				}

			} else {
				shouldAdd = true;
			}

			if (shouldAdd) {
				CarDataModel.getSharedInstance().getCcfPermaValues().put(permaStr, currentValue);
			}
		}

		// The LV map always overwrites, so the last value with a given perma string wins.
		if (CarDataModel.getSharedInstance().getAddMode() == CarDataModel.ADD_LV) {
			CarDataModel.getSharedInstance().getLvPermaValues().put(permaStr, currentValue);
		}
	}

	private boolean readLVs() throws XmlPullParserException, IOException {

		boolean result = true;

		// Both lists are emptied so a new hardcodedLVs block replaces earlier hardcoded LVs
		// instead of adding to them.
		CarDataModel.getSharedInstance().getSnowmobileArray().clear();
		CarDataModel.getSharedInstance().getSnowmobileDisplayArray().clear();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("lv")) {
				result = readLV();
			} else {
				skip();
			}
		}
		// Once all lv elements are read, the display array is set from the LV array.
		CarDataModel.getSharedInstance().setSnowmobileDisplayArray(CarDataModel.getSharedInstance().getSnowmobileArray());

		return result;
	}

	/**
	 * Builds one hardcoded live value from the lv element's attributes, with optional state
	 * children; any parse error returns false and the LV is not added.
	 */
	private boolean readLV() {

		ValueData newData = new ValueData(CarDataModel.getSharedInstance());
		newData.setRegularValueWithConvertors(true);

		boolean result;

		try {
			if (parser.getAttributeValue(null, "name") != null) {
				String name = parser.getAttributeValue(null, "name");

				if (parser.getAttributeValue(null, "namefr") != null) {
					// only do so if it's french language
					if (Locale.getDefault().getLanguage().equals("fr")) {
						name = parser.getAttributeValue(null, "namefr");

						// An empty French name falls back to the default name.
						if (name.equalsIgnoreCase("")) {
							name = parser.getAttributeValue(null, "name");
						}
					}
				}

				// The name may carry a tag before a pipe. "SPECIAL_SPEED|Speed" splits into two
				// parts: the tag selects a model index and "Speed" becomes the name, while a name
				// with no pipe is used whole.
				String[] nameArray = name.split("\\|");

				// handle LV ID's for custom readings.
								
				if (nameArray[0].equalsIgnoreCase("SPECIAL_SPEED")) {
					// The current array size is the index this LV will take when it is appended at
					// the end of readLV. For example, with three LVs already read, SPECIAL_SPEED
					// becomes 3.
					CarDataModel.SPECIAL_SPEED = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_ARRAY_1")) {
					CarDataModel.SPECIAL_ARRAY_1 = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_ARRAY_2")) {
					CarDataModel.SPECIAL_ARRAY_2 = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_TOOL_SELECT")) {
					CarDataModel.SPECIAL_TOOL_SELECT = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_GPS_SPEED")) {
					CarDataModel.SPECIAL_GPS_SPEED = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_SLIP")) {
					CarDataModel.SPECIAL_SLIP = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_GPS_HEADING")) {
					CarDataModel.SPECIAL_GPS_HEADING = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_LAT")) {
					CarDataModel.SPECIAL_LATITUDE = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_LON")) {
					CarDataModel.SPECIAL_LONGITUDE = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_FLAGS")) {
					CarDataModel.SPECIAL_CLUSTER_ICONS = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_FLAGS2")) {
					CarDataModel.SPECIAL_CLUSTER_ICONS_2 = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_ENGINE_MAP")) {
					CarDataModel.SPECIAL_ENGINE_MAP = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_GPS_TIME")) {
					CarDataModel.SPECIAL_GPS_TIME = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				} else if (nameArray[0].equalsIgnoreCase("SPECIAL_JUKEBOX_SELECT")) {
					CarDataModel.SPECIAL_JUKEBOX_SELECT = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				}else if (nameArray[0].equalsIgnoreCase("SPECIAL_ENGINE_TEMP")) {
					CarDataModel.SPECIAL_ENGINE_TEMP = CarDataModel.getSharedInstance().getSnowmobileArray().size();
				}
				
				
				newData.setName(nameArray[nameArray.length - 1]);
			}

			if (parser.getAttributeValue(null, "catName") != null) {
				String category = parser.getAttributeValue(null, "catName");

				if (parser.getAttributeValue(null, "catNameFr") != null) {
					// only do so if it's french language
					if (Locale.getDefault().getLanguage().equals("fr")) {
						category = parser.getAttributeValue(null, "catNameFr");

						if (category.equalsIgnoreCase("")) {
							category = parser.getAttributeValue(null, "catName");
						}
					}
				}

				newData.setCategory(category);
			}

			if (parser.getAttributeValue(null, "catId") != null) {
				String categoryId = parser.getAttributeValue(null, "catId");
				newData.setCategoryId(categoryId);
			}

			if (parser.getAttributeValue(null, "accessLevel") != null) {
				String value = parser.getAttributeValue(null, "accessLevel");
				newData.setAccessLevel(Integer.parseInt(value));
			}

			if (parser.getAttributeValue(null, "perma") != null) {
				// Hardcoded LVs get a synthetic perma with ECU ID 0xFF and data type 1, keyed only
				// by the position in the perma attribute.
				PermaValueData newPerma = new PermaValueData();
				newPerma.setEcuID(0xFF);
				newPerma.setDataType(1);
				newPerma.setPosition(Integer.parseInt(parser.getAttributeValue(null, "perma")));
				newData.setPermanentIdentifier(newPerma);
			}

			if (parser.getAttributeValue(null, "unit") != null) {
				newData.setUnit(parser.getAttributeValue(null, "unit"));
			}

			// NA marks a plot limit that is absent, so the fallbacks below can tell it apart from
			// a given value.
			float minPlotValue = IIDToolConsts.NA;
			float maxPlotValue = IIDToolConsts.NA;

			if (parser.getAttributeValue(null, "min") != null) {
				minPlotValue = Float.parseFloat(parser.getAttributeValue(null, "min"));
			}

			if (parser.getAttributeValue(null, "max") != null) {
				maxPlotValue = Float.parseFloat(parser.getAttributeValue(null, "max"));
			}

			if (parser.getAttributeValue(null, "mult") != null) {
				newData.setMultiplicator(Integer.parseInt(parser.getAttributeValue(null, "mult")));
			}

			if (parser.getAttributeValue(null, "div") != null) {
				newData.setDivisor(Integer.parseInt(parser.getAttributeValue(null, "div")));
			}

			if (parser.getAttributeValue(null, "offset") != null) {
				newData.setOffsetConv(Integer.parseInt(parser.getAttributeValue(null, "offset")));
			}

			if (parser.getAttributeValue(null, "base") != null) {
				newData.setBase(Integer.parseInt(parser.getAttributeValue(null, "base")));
			}

			if (parser.getAttributeValue(null, "maxDec") != null) {
				newData.setMaxDecimals(Integer.parseInt(parser.getAttributeValue(null, "maxDec")));
			}

			if (parser.getAttributeValue(null, "length") != null) {
				newData.setLength(Integer.parseInt(parser.getAttributeValue(null, "length")));
			}

			if (parser.getAttributeValue(null, "sign") != null) {
				int signValue = Integer.parseInt(parser.getAttributeValue(null, "sign"));
				newData.setSigned(signValue != 0);
			}

			if (parser.getAttributeValue(null, "icon") != null) {
				newData.setIconString(parser.getAttributeValue(null, "icon"));
			}
			
			if (parser.getAttributeValue(null, "priority") != null) {
				int priorityValue = Integer.parseInt(parser.getAttributeValue(null, "priority"));
				newData.setPriority(priorityValue);
			}
			


			// A missing or zero multiplicator or divisor becomes 1, which gives an identity
			// conversion and avoids dividing by zero.
			if (newData.getMultiplicator() == 0.0) {
				// fall back to a neutral conversion
				newData.setMultiplicator(1.0);
			}
			if (newData.getDivisor() == 0.0) {
				newData.setDivisor(1.0);
			}

			// Equal min and max count as unset. For example, min="0" max="0" falls back to
			// converting raw 0 for the minimum.
			if (minPlotValue != IIDToolConsts.NA && minPlotValue != maxPlotValue) {
				newData.setMinValueDisplay(minPlotValue);
			} else {
				newData.setMinValueDisplay(newData.valueAsFloat(0));
			}

			if (maxPlotValue != IIDToolConsts.NA && minPlotValue != maxPlotValue) {
				newData.setMaxValueDisplay(maxPlotValue);
			} else {

				// Without a usable max, the display max is the converted largest raw value for 1,
				// 2 or 4 byte lengths; any other length leaves the max display as it was.
				if (newData.getLength() == 1) {
					newData.setMaxValueDisplay(newData.valueAsFloat(0xFF));
				}

				if (newData.getLength() == 2) {
					newData.setMaxValueDisplay(newData.valueAsFloat(0xFFFF));
				}

				if (newData.getLength() == 4) {
					newData.setMaxValueDisplay(newData.valueAsFloat(0xFFFFFFFF));
				}

			}

			result = true;

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				String name = parser.getName();
				if (name.equalsIgnoreCase("state")) {
					// readState appends to currentValue, so it is pointed at this LV first, and
					// the state mask is added to its type.
					currentValue = newData;
					newData.setValueType(newData.getValueType() | ValueData.LV_TYPE_STATE_MASK);
					result = readState(true);
				} else {
					skip();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// The LV goes into both lists only after all attributes and states parsed without error.
		CarDataModel.getSharedInstance().getSnowmobileArray().add(newData);
		CarDataModel.getSharedInstance().getSnowmobileDisplayArray().add(newData);

		return result;

	}

	private boolean readEvents() throws XmlPullParserException, IOException {

		boolean result = true;

		// Events are cleared first, so each events block replaces the model's earlier events.
		CarDataModel.getSharedInstance().clearEvents();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("event")) {
				result = readEvent();
			} else {
				skip();
			}
		}

		return result;
	}

	/**
	 * Reads one event and its result children; the event is added to the model only if no
	 * exception occurs.
	 */
	private boolean readEvent() {
		EventData newData = new EventData();

		// An event with no result children returns false but is still added to the model.
		boolean result = false;

		try {
			if (parser.getAttributeValue(null, "type") != null) {
				newData.setEventType(Integer.parseInt(parser.getAttributeValue(null, "type")));
			}

			if (parser.getAttributeValue(null, "name") != null) {
				newData.setName(parser.getAttributeValue(null, "name"));
			}

			if (parser.getAttributeValue(null, "lv") != null) {
				newData.setAnchorID(Integer.parseInt(parser.getAttributeValue(null, "lv")));
			}

			// A fresh list for each event, which readResult fills through the shared field.
			resultsArray = new ArrayList<ResultData>();

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("result")) {
					result = readResult();
				} else {
					skip();
				}
			}

			newData.setResults(resultsArray);

		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}

		CarDataModel.getSharedInstance().addEvent(newData);

		return result;

	}

	/**
	 * Reads one result's name and conversion attributes into a ConverterData and appends the
	 * result to the current event's list; a parse error drops that result and returns false.
	 */
	private boolean readResult() {
		ResultData newData = new ResultData();

		ConverterData convertData = new ConverterData();

		try {
			if (parser.getAttributeValue(null, "name") != null) {
				newData.setName(parser.getAttributeValue(null, "name"));
			}

			if (parser.getAttributeValue(null, "unit") != null) {
				convertData.setUnit(parser.getAttributeValue(null, "unit"));
			}

			if (parser.getAttributeValue(null, "mult") != null) {
				convertData.setMultiplicator(Integer.parseInt(parser.getAttributeValue(null, "mult")));
			}

			if (parser.getAttributeValue(null, "div") != null) {
				convertData.setDivisor(Integer.parseInt(parser.getAttributeValue(null, "div")));
			}

			if (parser.getAttributeValue(null, "offset") != null) {
				convertData.setOffset(Integer.parseInt(parser.getAttributeValue(null, "offset")));
			}

			if (parser.getAttributeValue(null, "maxDec") != null) {
				convertData.setMaxDecimals(Integer.parseInt(parser.getAttributeValue(null, "maxDec")));
			}

			if (parser.getAttributeValue(null, "length") != null) {
				convertData.setLength(Integer.parseInt(parser.getAttributeValue(null, "length")));
			}

			if (parser.getAttributeValue(null, "sign") != null) {
				int signValue = Integer.parseInt(parser.getAttributeValue(null, "sign"));
				convertData.setSigned(signValue != 0);
			}

			// Children of a result are skipped so the parser ends on the result's end tag.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				skip();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		newData.setConvert(convertData);
		resultsArray.add(newData);

		return true;

	}

}
