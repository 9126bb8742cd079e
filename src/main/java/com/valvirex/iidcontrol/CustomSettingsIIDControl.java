/*
 * Supplies the fixed names, version text, feature switches, colours and drawable ids that the
 * shared framework reads through CustomSettingsInterface. GapApplication hands an instance to
 * GlobalFunctions.initWithContext at startup. Every method returns a constant or text built from
 * another method's constant. The class keeps no state, so its methods can be called in any order
 * and any number of times.
 */
package com.valvirex.iidcontrol;

import com.valvirex.iidcontrolbase.framework.CustomSettingsInterface;

public class CustomSettingsIIDControl implements CustomSettingsInterface {
    @Override
    public int[] TOOLUIID() {
        // A new array is built on each call, so a caller that changes its copy does not change
        // what later calls return.
        return new int[] {37, -48, -88, 86, 99, 91, -52, -72, 98, 64, -55, 70, 72, 52, -111, -2};
    }

    @Override
    public String FULL_APP_NAME() {
        // Built from VERSION(), so with the current values the full name is "Startech 3.0.2 Build
        // 17 Android".
        String version = VERSION() + " Android";
        return "Startech " + version;
    }

    @Override
    public String APP() {
        return "Startech";
    }

    @Override
    public String TOOLNAME() {
        return "Startech LM";
    }

    @Override
    public String TOOLNAME_BT() {
        return "Startech LM";
    }

    @Override
    public String VERSION() {
        // Typed in by hand. It matches BuildConfig.VERSION_NAME and VERSION_CODE but is not read
        // from them, so a version change has to be made in both places.
        return "3.0.2 Build 17";
    }

    @Override
    public String DEFAULT_EMAIL() {
        return "";
    }

    @Override
    public boolean HAS_TOP_RIBBON() {
        return false;
    }

    @Override
    public boolean PAIR_ON_CONNECTION() { return false; }

    @Override
    public boolean HAS_WEB_AUTHENTICATION() {
        return false;
    }

    @Override
    public boolean ENFORCES_TOOL_VALIDATION() {
        return false;
    }

    @Override
    public boolean HAS_MULTIPLE_ECUS() {
        return true;
    }

    @Override
    public boolean COMPILE_DEMO() {
        return false;
    }

    @Override
    public boolean HAS_WEB_REGISTRATION() {
        return true;
    }

    @Override
    public boolean HAS_CCF_DATA() {
        return true;
    }

    @Override
    public boolean CAN_COMPARE_LOGS() {
        return false;
    }

    @Override
    public boolean HAS_METRIC_UNITS() {
        return true;
    }

    @Override
    public boolean HAS_BLUETOOTH() {
        return true;
    }

    @Override
    public boolean HAS_LOST_CONNECTION() {
        return false;
    }

    @Override
    public boolean HAS_GLOBAL_GAUGES_ENABLED() {
        return false;
    }

    @Override
    public boolean HAS_LOCAL_GAUGES_ENABLED() {
        return false;
    }

    @Override
    public int TOOL_MINIMUM_API_SUPPORTED() {
        return 0;
    }

    @Override
    public int GAP_SAVED_GAUGE_API_VERSION() {
        return 0;
    }

    @Override
    public int APP_USERSET() {
        return 0;
    }

    /**
     * Returns null rather than a tag, so callers must cope with a missing value.
     */
    @Override
    public String APP_TAG() {
        return null;
    }

    @Override
    public String FONT() {
        return "fonts/Arial.ttf";
    }

    /**
     * Same text as TOOLNAME and TOOLNAME_BT.
     */
    @Override
    public String BLE_NAME() {
        return "Startech LM";
    }

    @Override
    public int BACKGROUND_COLOR() {
        // Colours are packed ARGB ints with alpha 0xff, so all of them are fully opaque. Each
        // _LIGHT variant pairs with the method of the same base name.
        return 0xff000000;
    }

    @Override
    public int BACKGROUND_COLOR_LIGHT() {
        return 0xffcdcdcd;
    }

    @Override
    public int TITLEBAR_LIGHT_GRADIENT_COLOR() {
        return 0xff040404;
    }

    @Override
    public int TITLEBAR_LIGHT_GRADIENT_COLOR_LIGHT() {
        return 0xffb5b5b5;
    }

    @Override
    public int TITLEBAR_DARK_GRADIENT_COLOR() {
        return 0xff181818;
    }

    @Override
    public int TITLEBAR_DARK_GRADIENT_COLOR_LIGHT() {
        return 0xfff6f6f6;
    }

    @Override
    public int BGCOLOR_BLACK() {
        return 0xff000000;
    }

    @Override
    public int BGCOLOR_GREY_LIGHTEST() {
        return 0xffdddddd;
    }

    @Override
    public int BGCOLOR_GREY_LIGHTER() {
        return 0xffbbbbbb;
    }

    @Override
    public int BGCOLOR_GREY_LIGHT() {
        return 0xff999999;
    }

    @Override
    public int BGCOLOR_GREY_DARK() {
        return 0xff777777;
    }

    @Override
    public int BGCOLOR_GREY_DARKER() {
        return 0xff555555;
    }

    @Override
    public int BGCOLOR_GREY_DARKEST() {
        return 0xff333333;
    }

    @Override
    public int BGCOLOR_WHITE() {
        return 0xffffffff;
    }

    @Override
    public int GREENCOLOR() {
        return 0xff00ff00;
    }

    @Override
    public int REDCOLOR() {
        return 0xffff0000;
    }

    /**
     * Hex RGB text with no alpha and no leading '#'. It equals the low six digits of GREENCOLOR(),
     * so the two must change together.
     */
    @Override
    public String GREENCOLOR_CODE() {
        return "00FF00";
    }

    @Override
    public int GREENCOLOR_LIGHT() {
        return 0xff008000;
    }

    /**
     * Likewise equals the low six digits of GREENCOLOR_LIGHT().
     */
    @Override
    public String GREENCOLOR_LIGHT_CODE() {
        return "008000";
    }

    @Override
    public int DARKGREENCOLOR() {
        return 0xff009b00;
    }

    @Override
    public int YELLOWCOLOR() {
        return 0xffffff00;
    }

    @Override
    public int YELLOWCOLOR_LIGHT() {
        return 0xffffc000;
    }

    @Override
    public int TEXTCOLOR() {
        return 0xffffffff;
    }

    @Override
    public int TEXTCOLOR_LIGHT() {
        return 0xff001f35;
    }

    /**
     * Same value as TEXT_SELECTED_HIGHLIGHT and TEXT_BUTTON_COLOR.
     */
    @Override
    public int TEXT_SELECTED() {
        return 0xff0080ff;
    }

    @Override
    public int TEXT_SELECTED_HIGHLIGHT() {
        return 0xff0080ff;
    }

    @Override
    public int TEXT_BUTTON_COLOR() {
        return 0xff0080ff;
    }

    @Override
    public int SEGMENTED_LEFT_ICON() {
        return R.drawable.segment_radio_left;
    }

    /**
     * Returns 0 instead of a drawable id, as SEGMENTED_MIDDLE_ICON_LIGHT also does, while the left
     * and right icons return R.drawable resources.
     */
    @Override
    public int SEGMENTED_MIDDLE_ICON() {
        return 0;
    }

    @Override
    public int SEGMENTED_RIGHT_ICON() {
        return R.drawable.segment_radio_right;
    }

    @Override
    public int SEGMENTED_LEFT_ICON_LIGHT() { return R.drawable.segment_radio_left_light; }

    @Override
    public int SEGMENTED_MIDDLE_ICON_LIGHT() {
        return 0;
    }

    @Override
    public int SEGMENTED_RIGHT_ICON_LIGHT() {
        return R.drawable.segment_radio_right_light;
    }
}
