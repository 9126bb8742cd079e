package com.valvirex.iidcontrolbase.framework;

/**
 * This is the custom settings interface for the application.
 */
public interface CustomSettingsInterface {

	/**
	 * @return tool user setting.
	 */
	public int APP_USERSET();
	
	/**
	 * @return app identifier.
	 */
	public String APP();
	
	/**
	 * @return App tag string.
	 */
	public String APP_TAG();
	
	/**
	 * @return App version.
	 */
	public String VERSION();
	
	/***
	 * @return YES if metric unit is supported.
	 */
	public boolean HAS_METRIC_UNITS();
	
	/**
	 * @return Full App name.
	 */
	public String FULL_APP_NAME();
	
	/**
	 * @return location of font file to use.
	 */
	public String FONT();
	
	/**
	 * @return text color.
	 */
	public int TEXTCOLOR();
	
	/**
	 * @return light text color.
	 */
	public int TEXTCOLOR_LIGHT();
	
	/**
	 * @return selected text color.
	 */
	public int TEXT_SELECTED();
	
	/** @return selected text color with highlighted background. */
	public int TEXT_SELECTED_HIGHLIGHT();
	
	/**
	 * @return text color for left accessory icon.
	 */
	public int SEGMENTED_LEFT_ICON();
	
	/**
	 * @return light text color for left accessory icon.
	 */
	public int SEGMENTED_LEFT_ICON_LIGHT();
	
	/**
	 * @return text color for middle accessory icon.
	 */
	public int SEGMENTED_MIDDLE_ICON();
	
	/**
	 * @return light text color for middle accessory icon.
	 */
	public int SEGMENTED_MIDDLE_ICON_LIGHT();
	
	/**
	 * @return text color for right accessory icon.
	 */
	public int SEGMENTED_RIGHT_ICON();
	
	/**
	 * @return light text color for right accessory icon.
	 */
	public int SEGMENTED_RIGHT_ICON_LIGHT();
	
	/**
	 * @return text button skin color.
	 */
	public int TEXT_BUTTON_COLOR();
	
	/**
	 * @return tool background color.
	 */
	public int BACKGROUND_COLOR();
	
	/**
	 * @return tool background color for light skin.
	 */
	public int BACKGROUND_COLOR_LIGHT();
	
	/**
	 * @return tool black background color.
	 */
	public int BGCOLOR_BLACK();
	
	/**
	 * @return tool dark grey background color.
	 */
	public int BGCOLOR_GREY_DARK();
	
	/**
	 * @return tool darker grey background color.
	 */
	public int BGCOLOR_GREY_DARKER();
	
	/**
	 * @return tool darkest grey background color.
	 */
	public int BGCOLOR_GREY_DARKEST();
	
	/**
	 * @return tool grey background color.
	 */
	public int BGCOLOR_GREY_LIGHT();
	
	/**
	 * @return tool lighter grey background color.
	 */
	public int BGCOLOR_GREY_LIGHTER();
	
	/**
	 * @return tool lightest grey background color.
	 */
	public int BGCOLOR_GREY_LIGHTEST();
	
	/**
	 * @return tool white background color.
	 */
	public int BGCOLOR_WHITE();
	
	/**
	 * @return tool green color.
	 */
	public int GREENCOLOR();
	
	/**
	 * @return tool green code.
	 */
	public String GREENCOLOR_CODE();
	
	/**
	 * @return green color for white theme
	 */
	public int GREENCOLOR_LIGHT();
	
	/**
	 * @return green code for white theme
	 */
	public String GREENCOLOR_LIGHT_CODE();
	
	/**
	 * @return tool red color.
	 */
	public int REDCOLOR();
	
	/**
	 * @return tool yellow color.
	 */
	public int YELLOWCOLOR();
	
	/**
	 * @return yellow color for white theme
	 */
	public int YELLOWCOLOR_LIGHT();
	
	/**
	 * @return tool darker green color.
	 */
	public int DARKGREENCOLOR();
	
	/**
	 * @return darkest title bar color.
	 */
	public int TITLEBAR_DARK_GRADIENT_COLOR();
	
	/**
	 * @return lightest title bar color.
	 */
	public int TITLEBAR_LIGHT_GRADIENT_COLOR();
	
	/**
	 * @return light theme darkest title bar color.
	 */
	public int TITLEBAR_DARK_GRADIENT_COLOR_LIGHT();
	
	/**
	 * @return light theme lightest title bar color.
	 */
	public int TITLEBAR_LIGHT_GRADIENT_COLOR_LIGHT();
	
	/**
	 * @return Bluetooth device name to search for.
	 */
	public String BLE_NAME();
	
	/**
	 * @return does this skin support bluetooth module?
	 */
	public boolean HAS_BLUETOOTH();
	
	/**
	 * @return does this skin support web authentication?
	 */
	public boolean HAS_WEB_AUTHENTICATION();
	
	/**
	 * @return does this skin support web registration module?
	 */
	public boolean HAS_WEB_REGISTRATION();
	
	/**
	 * @return app minimum tool API 
	 */
	public int TOOL_MINIMUM_API_SUPPORTED();
	/**
	 * @return bluetooth tool name
	 */
	public String TOOLNAME_BT();
	
	/**
	 * @return tool name
	 */
	public String TOOLNAME();
	
	/**
	 * @return device unique identifier
	 */
	public int[] TOOLUIID();
	
	/**
	 * @return YES if the top ribbon is shown
	 */
	public boolean HAS_TOP_RIBBON();
	
	/**
	 * @return YES if this APP should be in demo mode or requires real vehicle connections
	 */
	public boolean COMPILE_DEMO();
	
	/**
	 * @return YES if has local gauges elements.
	 */
	public boolean HAS_LOCAL_GAUGES_ENABLED();
	
	/**
	 * @return YES if has global gauges elements.
	 */
	public boolean HAS_GLOBAL_GAUGES_ENABLED();
	
	/**
	 * @return YES if has multiple ECU modules.
	 */
	public boolean HAS_MULTIPLE_ECUS();
	
	/**
	 * @return default email
	 */
	public String DEFAULT_EMAIL();

	/**
	 * @return YES if this app pairs automatically when VCI is detected.
	 */
	public boolean PAIR_ON_CONNECTION();
	
	/**
	 * @return YES if any data communication has been lost.
	 */
	public boolean HAS_LOST_CONNECTION();
	
	/**
	 * @return YES if the app has CCF data.
	 */
	public boolean HAS_CCF_DATA();
	
	/**
	 * @return API version of saved gauges.
	 */
	public int GAP_SAVED_GAUGE_API_VERSION();

	/**
	 * @return YES if this app can compare logs.
	 */
	public boolean CAN_COMPARE_LOGS();

	/**
	 * @return YES if this app enforces tool validation.
	 */
	public boolean ENFORCES_TOOL_VALIDATION();

}
