/*
 * Builds the main SMS screen in code and fills its top row with weather from two chained web
 * replies. The screen stacks a weather row, an empty spacer, a RelativeLayout with four buttons
 * and a toolbar with two more. One button sends the localized "on" text through SMSModel, and the
 * others open further fragments through the base activity. notifyWeb reads each valid file reply
 * according to the mode field. The first reply is parsed as weather JSON and fills the labels,
 * then triggers the icon request; the second is decoded as the icon bitmap.
 */
package com.valvirex.iidcontrolbase.sms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.SettingItem;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.UserSettingsFragment;
import com.valvirex.iidcontrolbase.model.SMSModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SMSMainFragment extends BaseFragment implements WebDataListener {

    // 0: waiting for weather data, 1: waiting for weather icon, 2: done
    private int mode = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Must run first: every view below is created with the base activity as its context, and
        // the click handlers read it again when tapped.
        setBaseActivity((BaseActivity)this.getActivity());

		LinearLayout layout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
		LinearLayout.LayoutParams containerParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(containerParameters);

        LinearLayout weatherLayout = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());
        ToolBarView toolBar = new ToolBarView(this.getBaseActivity());
        weatherImage = new ImageView(this.getBaseActivity());

        weatherError = GlobalFunctions.createLabel(this.getBaseActivity(), 30, Gravity.CENTER, this.getBaseActivity().getString(R.string.activate_gps_for_weather));
        temperatureLabel= GlobalFunctions.createLabel(this.getBaseActivity(), 40, Gravity.CENTER, this.getBaseActivity().getString(R.string.NA_string));
        currentLabel = GlobalFunctions.createLabel(this.getBaseActivity(), 20, Gravity.CENTER, this.getBaseActivity().getString(R.string.NA_string));

        // The icon takes a fixed 88dp, while the temperature and condition labels have zero width
        // and weight 1, so they share the rest of the row evenly.
        weatherLayout.addView(weatherImage, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 88), LinearLayout.LayoutParams.MATCH_PARENT));
        weatherLayout.addView(temperatureLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        weatherLayout.addView(currentLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // The error label is added at full width but is set to GONE just below, so by default it
        // takes no space and only the icon and two labels show.
        weatherLayout.addView(weatherError, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        weatherError.setVisibility(View.GONE);

        toolBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44)));
        toolBar.setGravity(Gravity.END);

        // Buttons are placed by RelativeLayout rules further down: start at top centre, advanced
        // at left middle, diagnostics at right middle and aux at bottom centre.
        RelativeLayout buttonLayout = new RelativeLayout(this.getBaseActivity());

        RelativeLayout.LayoutParams startButtonParameters = new RelativeLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 300), GlobalFunctions.getDIP(this.getBaseActivity(), 70));
        RelativeLayout.LayoutParams advancedButtonParameters = new RelativeLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 140), GlobalFunctions.getDIP(this.getBaseActivity(), 70));
        RelativeLayout.LayoutParams diagButtonParameters = new RelativeLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 140), GlobalFunctions.getDIP(this.getBaseActivity(), 70));
        RelativeLayout.LayoutParams auxButtonParameters = new RelativeLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 140), GlobalFunctions.getDIP(this.getBaseActivity(), 70));

        Button startButton = new Button(this.getBaseActivity());
        startButton.setText(this.getBaseActivity().getString(R.string.start_string));
        startButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                // Sends the localized on_string text as the command through the shared SMSModel.
                SMSModel.getSharedInstance().sendCommand(getBaseActivity(), getThis().getBaseActivity().getString(R.string.on_string));
            }
        });
        Button advancedButton = new Button(this.getBaseActivity());
        advancedButton.setText(this.getBaseActivity().getString(R.string.sms_advanced_button));
        advancedButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                getBaseActivity().switchFragment(new AdvancedSMSStartFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });
        // These LinearLayout params only serve the addView calls; each button's RelativeLayout
        // params, set further down with setLayoutParams, replace them.
        buttonLayout.addView(startButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 300), GlobalFunctions.getDIP(this.getBaseActivity(), 70)));
        buttonLayout.addView(advancedButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 150), GlobalFunctions.getDIP(this.getBaseActivity(), 70)));

        final Button diagButton = new Button(this.getBaseActivity());
        diagButton.setText(this.getBaseActivity().getString(R.string.sms_diag_button));
        buttonLayout.addView(diagButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 150), GlobalFunctions.getDIP(this.getBaseActivity(), 70)));
        diagButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                getBaseActivity().switchFragment(new SMSDiagFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });

        Button auxButton = new Button(this.getBaseActivity());
        buttonLayout.addView(auxButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 150), GlobalFunctions.getDIP(this.getBaseActivity(), 70)));
        auxButton.setText(this.getBaseActivity().getString(R.string.aux_button_string));
        auxButton.setOnClickListener(new View.OnClickListener()
        {public void onClick(View arg0)
        {
            getBaseActivity().switchFragment(new SMSAuxiliaryControlFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
        }});

        startButton.setBackgroundColor(Color.TRANSPARENT);
        advancedButton.setBackgroundColor(Color.TRANSPARENT);
        diagButton.setBackgroundColor(Color.TRANSPARENT);
        auxButton.setBackgroundColor(Color.TRANSPARENT);

        startButton.setTextColor(GlobalFunctions.colorForText());
        advancedButton.setTextColor(GlobalFunctions.colorForText());
        diagButton.setTextColor(GlobalFunctions.colorForText());
        auxButton.setTextColor(GlobalFunctions.colorForText());

        startButtonParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
        startButton.setLayoutParams(startButtonParameters);

        advancedButtonParameters.addRule(RelativeLayout.CENTER_VERTICAL);
        diagButton.setLayoutParams(diagButtonParameters);

        // Rules added after setLayoutParams still apply, because the button keeps this same params
        // object and reads it at the next layout pass.
        diagButtonParameters.addRule(RelativeLayout.CENTER_VERTICAL);
        diagButtonParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        advancedButton.setLayoutParams(advancedButtonParameters);

        auxButtonParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
        auxButtonParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        auxButton.setLayoutParams(auxButtonParameters);

        layout.addView(weatherLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 88)));
        // Empty weighted spacer: it and the button area each get half of the height left by the
        // 88dp weather row and the toolbar.
        layout.addView(new View(this.getBaseActivity()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Added without params, so the toolbar keeps the full-width, 44dp params set on it above.
        layout.addView(toolBar);

        Button fbh = new Button(this.getBaseActivity());
        Button settings = new Button(this.getBaseActivity());

        toolBar.addButton(fbh, 15, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        toolBar.addButton(settings, 15, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

        toolBar.setVisibility(View.VISIBLE);

        fbh.setText(this.getBaseActivity().getString(R.string.sms_fbh_settings));
        fbh.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {getBaseActivity().switchFragment(new SMSFBHICSettingsFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);}
        });
        settings.setText(this.getBaseActivity().getString(R.string.sms_app_settings));
        settings.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                // The settings screen gets its items through arguments, which createSettingBundle
                // builds.
                UserSettingsFragment settings = new UserSettingsFragment();
                settings.setArguments(createSettingBundle());
                getBaseActivity().switchFragment(settings, BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });
        return this.finalizeFragment(layout);
	}

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Packs one SettingItem under key "item1" plus a "keys" list holding that key, so each entry
     * in "keys" names an item stored in the same bundle; adding a setting means adding both. The
     * item carries id 1, the localized title and explanation, and the strings "phone" and
     * "sms_number".
     */
    private Bundle createSettingBundle() {
        Bundle outState = new Bundle();
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("item1");
        outState.putSerializable("item1", new SettingItem(1, getString(R.string.default_sms), getString(R.string.default_sms_explanation), "phone", "sms_number"));
        outState.putStringArrayList("keys", keys);
        return outState;
    }


    private static final int PERMISSION_REQUEST_CODE_SMS = 1;
    private static final int PERMISSION_REQUEST_CODE_GPS = 2;
    private ImageView weatherImage;
    private TextView temperatureLabel;
    private TextView currentLabel;
    private boolean didUpdateWeather = false;
    private TextView weatherError;

    /**
     * Only valid replies for a fetched file are read; errors and other events are ignored and
     * leave mode unchanged. Once mode reaches 2 no case matches, so later replies do nothing.
     */
    public void notifyWeb(WebRequestData data)
    {
        if (data.getResponseResult() == WebReply.WEB_REPLY_VALID && data.getCommand() == WebEvent.WEB_GOT_FILE) {
            switch (this.mode) {
                case 0:
                    // Expects a JSON object whose "current_observation" object holds "weather",
                    // "temp_c" and "icon_url"; a temp_c of "21.5" shows as "21.5°C".
                    String json = data.getCurrentFile().getUTF8();
                    JSONTokener jTokener= new JSONTokener( json );
                    try {
                        JSONObject precipData = (JSONObject) jTokener.nextValue();
                        JSONObject obs = (JSONObject) precipData.get("current_observation");
                        currentLabel.setText(obs.getString("weather"));
                        temperatureLabel.setText(obs.getString("temp_c") + "°C");
                        // Set before the icon request so that its reply is handled by case 1; the
                        // icon is requested with an ExtraFileData named "temp.png" and this
                        // fragment as listener.
                        this.mode = 1;
                        WebDataModel.getSharedInstance().requestFile(new ExtraFileData("temp.png"), obs.getString("icon_url"), this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    byte[] iconBytes = data.getReceivedData().array();
                    // decodeByteArray returns null for bytes it cannot decode, and a null bitmap
                    // leaves the image view empty.
                    Bitmap bmp = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                    weatherImage.setImageBitmap(bmp);
                    this.mode = 2;
                    break;
            }
        }

    }
}
