/*
 * Describes one node of a menu tree: a title as literal text plus a language-map ID, a type code
 * from the MENU_TYPE constants, its own ID, the IDs of its parent and child, ordering and display
 * data, and its ECU. Nodes refer to each other only by integer ID, and the constructor sets
 * parent, child and child type to -1. It round-trips through a property-list NSDictionary via
 * toDictionary and fromDictionary. Only the title, title ID, type, ID, parent, child, child type,
 * order and param travel that way; the other fields live in memory only.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

public class MenuElementData implements SerializableData {

    public static final int MENU_TYPE_SUBMENU = 0;
    public static final int MENU_TYPE_FAULT = 1;
    public static final int MENU_TYPE_LV = 2;
    public static final int MENU_TYPE_IO = 3;
    public static final int MENU_TYPE_CCF = 4;
    public static final int MENU_TYPE_NOT_USED_1 = 5;
    public static final int MENU_TYPE_ACTIVATION = 6;
    public static final int MENU_TYPE_REFLASH = 7;
    public static final int MENU_TYPE_INTERFACE_TASK = 8;
    public static final int MENU_TYPE_SUSPENSION = 9;
    public static final int MENU_TYPE_UNIT_CONVERSION = 10;
    public static final int MENU_TYPE_FUNCTION_CALL = 11;
    public static final int MENU_TYPE_WATCH = 12;
    public static final int MENU_TYPE_DASHBOARD = 13;
    public static final int MENU_TYPE_TASK_SCREEN = 14;
    public static final int MENU_TYPE_LIVE_REFLASHES = 15;
    public static final int MENU_TYPE_SPEED_SENSOR_CALIB = 16;
    public static final int MENU_TYPE_ECU_VALIDATION = 17;
    public static final int MENU_TYPE_ROUTINE_EXECUTION = 18;

    /**
     * These special type codes lie outside the contiguous 0 to 18 range of the regular types.
     */
    public static final int MENU_TYPE_INTEGRATED_INTEFACE = -1;
    public static final int MENU_TYPE_DISABLED_ITEM = 1000;
    public static final int MENU_TYPE_HIDDEN_FROM_APP = 255;

    // Used for editable menu backend
    public static final int MENU_EDITABLE_MENU_NONE = 0;
    /**
     * These values match MenuEditableType codes 1 to 4, so MenuEditableType.create turns them into
     * the enum; the enum also has codes 5 to 7, which have no constant here.
     */
    public static final int MENU_EDITABLE_MENU_CALIBRATION_ROOT = 1;
    public static final int MENU_EDITABLE_MENU_SERVICE_ROOT = 2;
    public static final int MENU_EDITABLE_MENU_CALIBRATION_ECU = 3;
    public static final int MENU_EDITABLE_MENU_SERVICE_ECU = 4;

    /**
     * Values for elementChildType; the constructor uses -1 when none is set.
     */
    public static final int MENU_CHILDTYPE_REGULAR_MENU = 1;
    public static final int MENU_CHILDTYPE_FUNCTION_CALL = 2;
    public static final int MENU_CHILDTYPE_SPECIAL_INTERFACE = 3;

    /**
     * Sentinel values for elementOrder at the top of the 0 to 255 byte range; a new element starts
     * at 255.
     */
    public static final int MENU_ORDER_ONLY_ELEMENT = 255;
    public static final int MENU_ORDER_LAST_ELEMENT = 254;

    private String elementTitle;
    private int elementTitleID; // ID of the title in the language map
    private int elementType;
    private int elementID;
    private int elementParent;
    private int elementChild;
    private int elementChildType;
    private int elementAppParam;
    private int elementOrder;
    private boolean elementDisplayed;
    private int elementParam; // extra parameter for backend use

    /**
     * The constructor does not set it, so it starts at Java's default 0, and it is not part of the
     * dictionary form.
     */
    private int elementEditableType; // 0: not an editable menu 1: Calibration root 2: Service root, 3: Calibration ECU, 4: Service ECU, 5: Element is a parent

    /**
     * Starts as an empty string and is neither written nor read by the dictionary methods.
     */
    private String elementEcu;

    /**
     * A new node has no parent, child or child type (all -1), order 255 and is not displayed;
     * elementAppParam and elementEditableType keep Java's default 0.
     */
    public MenuElementData() {
        elementTitle = "ELEMENT";
        elementTitleID = 0;
        elementType = 0;
        elementID = 0;
        elementParent = -1;
        elementChild = -1;
        elementChildType = -1;
        elementOrder = MENU_ORDER_ONLY_ELEMENT;
        elementDisplayed = false;
        elementParam = 0;

        elementEcu = "";
    }

    public String getElementTitle() {
        return elementTitle;
    }

    public void setElementTitle(String elementTitle) {
        this.elementTitle = elementTitle;
    }

    public int getElementTitleID() {
        return elementTitleID;
    }

    public void setElementTitleID(int elementTitleID) {
        this.elementTitleID = elementTitleID;
    }

    public int getElementType() {
        return elementType;
    }

    public void setElementType(int elementType) {
        this.elementType = elementType;
    }

    public int getElementID() {
        return elementID;
    }

    public void setElementID(int elementID) {
        this.elementID = elementID;
    }

    public int getElementParent() {
        return elementParent;
    }

    public void setElementParent(int elementParent) {
        this.elementParent = elementParent;
    }

    public int getElementChild() {
        return elementChild;
    }

    public void setElementChild(int elementChild) {
        this.elementChild = elementChild;
    }

    public int getElementChildType() {
        return elementChildType;
    }

    public void setElementChildType(int elementChildType) {
        this.elementChildType = elementChildType;
    }

    public int getElementAppParam() {
        return elementAppParam;
    }

    public void setElementAppParam(int elementAppParam) {
        this.elementAppParam = elementAppParam;
    }

    public int getElementOrder() {
        return elementOrder;
    }

    public void setElementOrder(int elementOrder) {
        this.elementOrder = elementOrder;
    }

    public boolean getElementDisplayed() {
        return elementDisplayed;
    }

    public void setElementDisplayed(boolean elementDisplayed) {
        this.elementDisplayed = elementDisplayed;
    }

    public int getElementParam() {
        return elementParam;
    }

    public void setElementParam(int elementParam) {
        this.elementParam = elementParam;
    }

    public int getElementEditableType() {
        return elementEditableType;
    }

    public void setElementEditableType(int elementEditableType) {
        this.elementEditableType = elementEditableType;
    }

    public String getElementEcu() {
        return elementEcu;
    }

    public void setElementEcu(String elementEcu) {
        this.elementEcu = elementEcu;
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dictionary = new NSDictionary();
        dictionary.put("elementTitle", elementTitle);
        dictionary.put("elementTitleID", elementTitleID);
        dictionary.put("elementType", elementType);
        dictionary.put("elementID", elementID);
        dictionary.put("elementParent", elementParent);
        dictionary.put("elementChild", elementChild);
        dictionary.put("elementChildType", elementChildType);
        dictionary.put("elementOrder", elementOrder);
        dictionary.put("elementParam", elementParam);
        return dictionary;
    }

    @Override
    public void fromDictionary(NSDictionary nsDictionary) {
        NSString str = (NSString) nsDictionary.objectForKey("elementTitle");
        if (str != null)
            elementTitle = str.getContent();
        NSNumber number = (NSNumber) nsDictionary.objectForKey("elementTitleID");
        if (number != null)
            elementTitleID = number.intValue();
        number = (NSNumber) nsDictionary.objectForKey("elementType");
        if (number != null)
            elementType = number.intValue();
        number = (NSNumber) nsDictionary.objectForKey("elementID");
        if (number != null)
            elementID = number.intValue();
        number = (NSNumber) nsDictionary.objectForKey("elementParent");
        if (number != null)
            elementParent = number.intValue();
        number = (NSNumber) nsDictionary.objectForKey("elementChild");
        if (number != null)
            elementChild = number.intValue();
        number = (NSNumber) nsDictionary.objectForKey("elementChildType");
        if (number != null)
            elementChildType = number.intValue();
        number = (NSNumber) nsDictionary.objectForKey("elementOrder");
        if (number != null)
            elementOrder = number.intValue();
        number = (NSNumber) nsDictionary.objectForKey("elementParam");
        if (number != null)
            elementParam = number.intValue();
    }

    @Override
    public void postInit(SerializableData parent) {
    }
}
