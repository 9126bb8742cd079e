/*
 * Collects the literal names for XML markup in this package as public static final String
 * constants, grouped loosely by theme: file lists, rule sets, part numbers, gauge and layout
 * widgets, and saved settings. The class holds no state and has no methods, so other code only
 * reads these values. Several constants share a value, so they cannot tell elements apart by name
 * alone. Each value must match the markup exactly, because XML names are case-sensitive.
 */
package com.valvirex.iidcontrolbase.xml;

/**
 * Every field is a compile-time constant initialised from a literal, so Java copies its value into
 * each class that uses it; changing a value means recompiling those classes, not just this one.
 */
public class XMLParserTAG {


  /**
   * The file-list names use lowercase strings; a renamed value would no longer match markup that
   * still uses the old spelling.
   */
  public static final String FILES_TAG ="files";
  public static final String FILE_TAG = "file";
  public static final String FILE_FILENAME_TAG = "filename";
  public static final String FILE_SIZE_TAG = "size";
  public static final String DESC_TAG = "desc";
  public static final String TITLE_TAG = "title";
  public static final String ECU_NODE_TAG = "enode";
  public static final String FILE_VEHTYPE = "vehtype";
  public static final String FILE_BUILD_TAG = "build";
  public static final String ECU_CODE_TAG = "ecucode";

  public static final String RINFO_TAG = "rinfo";
  public static final String DB_TAG = "db";
  public static final String ELEMENT_TAG = "element";
  /**
   * RINFO_PLAT_TAG and PLATFORM_TAG further down both hold "plat", so a comparison against either
   * one matches the same element.
   */
  public static final String RINFO_PLAT_TAG = "plat";
  public static final String VISUALS_TAG="visuals";

  public static final String PN_TAG=     "pn";
  public static final String PNPART_TAG= "part";
  public static final String PNPID_TAG=  "pid";
  /**
   * PNTYPE_TAG and TYPE_TAG both equal "type"; code that must tell a part-number type from another
   * type has to use the enclosing element, since the strings alone are equal.
   */
  public static final String PNTYPE_TAG= "type";

  public static final String TRIGGERS_TAG ="triggers";
  public static final String TASKS_TAG = "tasks";
  public static final String TEXTS_TAG="texts";
  public static final String GAUGES_TAG="gauges";
  public static final String VARIANTS_TAG ="variants";
  public static final String VARIANT_TAG ="variant";
  public static final String VALUES_TAG = "values";
  public static final String SETTINGS_TAG="settings";
  public static final String SETTING_TAG="setting";
  public static final String STRINGS_TAG="strings";

  public static final String TYPE_TAG="type";
  public static final String ISTRUE_TAG="istrue";
  public static final String RULESET_TAG="ruleset";
  public static final String RULES_TAG = "rules";
  public static final String RULE_TAG = "rule";
  /**
   * The rule field names carry an "r" prefix ("rorig", "rtype", "rplat" and so on), while
   * RULE_VIN_TAG is plain "vin"; each value must be kept exactly as written.
   */
  public static final String RULE_ORIGIN_TAG = "rorig";
  public static final String RULE_TYPE_TAG = "rtype";
  public static final String RULE_MODEL_TAG = "rplat";
  public static final String RULE_OPERATOR_TAG = "rop";
  public static final String RULE_SUBTYPE_TAG = "rstype";
  public static final String RULE_MODCODE_TAG = "rcode";
  public static final String RULE_VALUE_TAG = "rvalue";
  public static final String RULE_YEAR_TAG = "ryear";
  public static final String RULE_VIN_TAG = "vin";
  public static final String LATEST_TAG="lastpn";
  public static final String HARD_PN_TAG="hardpn";
  public static final String USER_CHOICE_TAG="userc";
  public static final String XML_PARAM_TAG="aparam";
  public static final String PLATFORM_TAG="plat";
  public static final String SUBTYPE_TAG="subtype";

  public static final String PARAM_TAG="param";
  public static final String PARENT_TAG = "parent";
  public static final String COMPONENT_PN_TAG="comppn";
  public static final String COMPONENT_TAG="comp";
  public static final String ECU_TAG="ename";
  public static final String MAX_TAG="max";
  public static final String MIN_TAG="min";
  public static final String IMAGE_TAG="image";
  public static final String ORDER_TAG="order";
  public static final String VERSION_TAG="version";
  public static final String DRAG_HELPER_TAG="drag_helper";
  public static final String ASSEMBLIES_TAG="assemblies";


  public static final String ID_TAG = "id";
  public static final String CTYPE_TAG = "ctype";
  public static final String VALUE_TAG ="value";
  public static final String TEXT_TAG = "text";
  public static final String NAME_FR_TAG = "name_fr";
  public static final String NAME_TAG = "name";
  public static final String CLUSTER_GROUP_TAG = "cluster_group";
  public static final String COLOR_GRADIENT_TAG = "color_gradient";
  public static final String ORIG_TAG = "orig";
  public static final String STRING_TAG="string";
  public static final String MENU_TAG="menu";
  public static final String MENU_WARNING_TAG="warning";
  public static final String MENU_EDIT_TAG="menuedit";
  public static final String EVENT_VIEW_TAG="event_view";
  /**
   * "gaugeDef" is camelCase while most names here use lowercase or snake_case, so "gaugedef" or
   * "gauge_def" would not match it.
   */
  public static final String GAUGE_DEF_TAG ="gaugeDef";
  public static final String JUKEBOX_TAG="jukebox";
  public static final String PHONE_TAG="phone";
  public static final String TABLET_TAG="tablet";
  public static final String ASSEMBLY_TAG="assembly";
  public static final String CHILD_TAG="child";
  public static final String TRIGGER_TAG = "trigger";
  /**
   * "fileId" and "buildId" are camelCase, unlike the lowercase FILE_BUILD_TAG "build" above.
   */
  public static final String TASKS_FILE_ID_TAG="fileId";
  public static final String TASKS_BUILD_ID_TAG="buildId";
  public static final String TIME_TAG="time";


  public static final String STRAIGHT_ARROW_TAG = "straight_arrow";
  public static final String ARC_ARROW_TAG = "arc_arrow";
  public static final String BAR_TAG = "bar";
  public static final String BUTTON_TAG = "button";

  public static final String GAUGE_TAG = "gauge";
  public static final String GAUGE_CONTAINER_TAG="gauge_container";
  public static final String CIRCULAR_GAUGE_TAG = "circular_gauge";
  public static final String LAYOUT_TAG="layout";
  public static final String LAYOUT_CHOICE_TAG="layout_choice";

  public static final String CLUSTER_ICON_TAG="cluster_icon";
  public static final String SLIDER_TAG = "slider";
  public static final String CHANGE_COLOR_TAG="change_color";

  /**
   * SAVED_SETTINGS holds "setting", the same value as SETTING_TAG, so the two are interchangeable
   * in any string comparison.
   */
  public static final String SAVED_SETTINGS ="setting";
  public static final String SAVED_VALUES_SETTINGS = "valueSettings";
  public static final String SAVED_VALUE_SETTING = "valueSetting";

  public static final String SAVED_GAUGE_SETTINGS = "gaugeSettings" ;
  /**
   * SAVED_GAUGE equals GAUGE_TAG ("gauge"), so only the surrounding element can show whether a
   * match is a saved gauge or a gauge definition.
   */
  public static final String SAVED_GAUGE= "gauge";
  public static final String SAVED_GAUGE_GROUP="gaugeGroup";


}
