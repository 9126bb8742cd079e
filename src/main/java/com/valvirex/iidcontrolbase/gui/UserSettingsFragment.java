/*
 * Builds a settings screen from the fragment arguments and saves each change straight to
 * SharedPreferences. onCreateView reads the "keys" list, looks up each key's SettingItem in the
 * same bundle and hands it to createCheckboxOption or createFieldOption by its setting type; the
 * rows go into a scroll view under a title bar. Checkbox and number rows read their value from the
 * preferences file named by the item's type, under the item's subtype key, falling back to the
 * item's default, while e-mail rows start from the default addresses. Checkboxes save on every
 * toggle and text fields when they lose focus; two checkbox settings also disconnect or reset the
 * app.
 */
package com.valvirex.iidcontrolbase.gui;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.SettingItem;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomEditText;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

public class UserSettingsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		setBaseActivity((BaseActivity) getActivity());
		setViewName(getResources().getString(R.string.setting_app_configs));

		LinearLayout holder = GlobalFunctions.createVerticalLayout(getBaseActivity());
		holder.setLayoutParams(new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		holder.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
		holder.addView(GlobalFunctions.createTitleBar(getBaseActivity(),
				getResources().getString(R.string.setting_app_configs)));
		
		LinearLayout optionContainer = GlobalFunctions.createVerticalLayout(getBaseActivity());
		optionContainer.setLayoutParams(new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The arguments must hold a "keys" string list, and each key must also map to a
		// SettingItem in the same bundle; rows appear in list order.
		ArrayList<String> keyList = getArguments().getStringArrayList("keys");
		for (String key : keyList) {
			// A setting type outside 0 to 2 matches no case below and gets no row.
			SettingItem item = (SettingItem) getArguments().get(key);
			
			// 0: checkbox, 1: number field, 2: e-mail field
	        switch (item.getSettingType()) {
	        case 0:
	        	LinearLayout checkbox = createCheckboxOption(item);
	        	optionContainer.addView(checkbox);
	            break;
	        // E-mail and number items share createFieldOption, which checks the type again to
	        // decide how the field is filled.
	        case 2:
	        	LinearLayout email = createFieldOption(item);
	        	optionContainer.addView(email);
	        	break;
	        case 1:
	        	LinearLayout number = createFieldOption(item);
	        	optionContainer.addView(number);
	        	break;
	        }
		}
		
		ScrollView scrollContainer = new ScrollView(getBaseActivity());
		// Height 0 with weight 1 makes the scroll view take all the height left in the holder
		// below the title bar.
		scrollContainer.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				0, 1.0f));		
		scrollContainer.setVerticalScrollBarEnabled(false);
		scrollContainer.addView(optionContainer);
		
		
		holder.addView(scrollContainer);
		
		return super.finalizeFragment(holder);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// While the activity is rebooting, the fragment returns right after the base resume and
		// leaves the background unchanged.
		if (getBaseActivity().isRebooting())
			return;
		
		getView().setBackgroundColor(GlobalFunctions.colorForBackground());
	}

	@Override
	public BaseBackAction onBackPressed() {
		return BaseBackAction.SWITCH_EMPTY;
	}
	
	@Override
	public BaseFragment getPreviousFragment() {
		// The previous screen is always a new DeviceConnectionFragment, whatever screen opened
		// this one.
		return new DeviceConnectionFragment();
	}
	
	/**
	 * Builds a text row of spacer line, title, grey explanation, edit field and a second spacer.
	 * The field's text is set once here and written back only when the field loses focus, so the
	 * stored value stays unchanged while the user is still typing.
	 */
	private LinearLayout createFieldOption(final SettingItem item) {
		LinearLayout holder = GlobalFunctions.createVerticalLayout(getBaseActivity());
		holder.setLayoutParams(new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		holder.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
		
		TextView title = GlobalFunctions.createLabel(getBaseActivity(), 20,
				Gravity.START, item.getTitle());
		LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleLayout.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 15), 0,
				GlobalFunctions.getDIP(getBaseActivity(), 15), 0);
		title.setLayoutParams(titleLayout);

		TextView explanation = GlobalFunctions.createLabel(getBaseActivity(),
				16, Gravity.START, item.getExplanation());
		LinearLayout.LayoutParams explanationLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		explanationLayout.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 15),
				GlobalFunctions.getDIP(getBaseActivity(), 5),
				GlobalFunctions.getDIP(getBaseActivity(), 15),
				GlobalFunctions.getDIP(getBaseActivity(), 5));
		explanation.setLayoutParams(explanationLayout);
		explanation.setTextColor(-6250593);
		
		final CustomEditText field = new CustomEditText(getBaseActivity());
		field.setTextSize(18);
		field.setHint(getResources().getString(R.string.enter_email));
		field.setButtonDone();
		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Done, Next or a hardware Enter key only hide the soft keyboard and consume the
				// event; the value itself is saved by the focus listener below.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT
						|| ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					InputMethodManager inputMethodManager = (InputMethodManager) getBaseActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
		field.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// E-mail items show the default addresses rather than a stored value, yet losing focus
		// still writes the text under the item's subtype key.
		if (item.getSettingType() == 2) {
			// Join the default addresses with commas, dropping the trailing one
			for (String email : GlobalFunctions.getDefaultEmail(getBaseActivity()))
				if (!email.equals(""))
					field.setText(field.getText().append(email).append(","));
			// The last character is cut only when something was appended, so with no non-empty
			// defaults the field stays empty; for defaults "a@x", "", "b@x" the loop builds
			// "a@x,b@x," and the trim gives "a@x,b@x".
			if (!field.getText().toString().isEmpty())
				field.setText(field.getText()
						.subSequence(0, field.getText().length() - 1));
		} else {
			// Number items read the preferences file named by item.getType(), key
			// item.getSubtype(), and show the item's default value when nothing is stored.
			SharedPreferences preferences = getBaseActivity()
					.getApplicationContext().getSharedPreferences(
							item.getType(), Context.MODE_PRIVATE);
			field.setText(preferences.getString(item.getSubtype(),
					item.getDefaultValue()));
		}
		field.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		field.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					SharedPreferences preferences = getBaseActivity()
							.getApplicationContext().getSharedPreferences(
									item.getType(), Context.MODE_PRIVATE);
					SharedPreferences.Editor preferencesEditor = preferences
							.edit();
					String oldName = preferences.getString(item.getSubtype(),
							"");
					// The comparison ignores case and the stored value defaults to "" here, so a
					// change of letter case alone is neither logged nor saved, and leaving an
					// empty field with nothing stored writes nothing.
					if (!oldName.equalsIgnoreCase(field.getText().toString())) {
						AppLogging.log(AppLogging.LOG_GUI,
								1, "Changed "
										+ item.getTitle() + " from " + oldName
										+ " to "
										+ field.getText().toString());
						preferencesEditor.putString(item.getSubtype(),
								field.getText().toString());
						preferencesEditor.apply();
					}
				}
			}
		});

		holder.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
		holder.addView(title);
		holder.addView(explanation);
		holder.addView(field);
		holder.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
		// These padding values are raw pixels and are not scaled by screen density, unlike the
		// margins above that go through getDIP.
		holder.setPadding(8, 15, 8, 0);
		return holder;
	}
	
	/**
	 * Builds a checkbox row: a spacer line above a horizontal row whose text column holds title
	 * and explanation, with the checkbox at its right. The box shows the stored boolean and saves
	 * every toggle at once.
	 */
	private LinearLayout createCheckboxOption(final SettingItem item) {
		TextView title = GlobalFunctions.createLabel(getBaseActivity(), 20,
				Gravity.START, item.getTitle());
		LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleLayout.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 15),
				GlobalFunctions.getDIP(getBaseActivity(), 5),
				GlobalFunctions.getDIP(getBaseActivity(), 1), 0);
		title.setLayoutParams(titleLayout);
		
		TextView explanation = GlobalFunctions.createLabel(getBaseActivity(),
				16, Gravity.START, item.getExplanation());
		LinearLayout.LayoutParams explanationLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		explanationLayout.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 15), 0,
				0, 45);
		explanation.setLayoutParams(explanationLayout);
		explanation.setTextColor(-6250593);

		LinearLayout titleExplanationLayout = GlobalFunctions
				.createVerticalLayout(getBaseActivity());
		// Zero width with weight 1 lets the text column take whatever row width the wrap-content
		// checkbox leaves.
		titleExplanationLayout.setLayoutParams(new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		titleExplanationLayout.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
		titleExplanationLayout.addView(title);
		titleExplanationLayout.addView(explanation);

		// The default counts as checked only for "yes" in any letter case; a null or any other
		// default means unchecked, and a stored boolean overrides either.
		boolean checked = (item.getDefaultValue() != null && item
				.getDefaultValue().equalsIgnoreCase("yes")) ? true : false;
		CheckBox checkbox = new CheckBox(getBaseActivity());
		checkbox.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
		SharedPreferences preferences = getBaseActivity().getApplicationContext()
				.getSharedPreferences(item.getType(), Context.MODE_PRIVATE);
		checkbox.setChecked(preferences.getBoolean(item.getSubtype(), checked));
		checkbox.setLayoutParams(new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
		checkbox.setGravity(Gravity.CENTER);
		// Right padding keeps the box clear of the row's right edge, while the full-height params
		// and centered gravity line it up with the two-line text column.
		checkbox.setPadding(0, 0, 30, 0);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor preferences = getBaseActivity()
						.getApplicationContext().getSharedPreferences(
								item.getType(), Context.MODE_PRIVATE).edit();
				preferences.putBoolean(item.getSubtype(), isChecked);
				preferences.apply();
				preferences.commit();
				
				AppLogging.log(AppLogging.LOG_GUI,
						1, "Pressed " + item.getTitle() +
						" on state " + ((isChecked) ? "True" : "False"));

				// The color and dashboard-first settings are found by comparing the item's title
				// with the localized resource strings, so an item whose title differs from those
				// strings gets no special handling. For these two settings the current car data is
				// cleared and the Bluetooth link is dropped when connected; otherwise the app is
				// reset.
				if (item.getTitle().equals(getResources().getString(R.string.settings_color))) {
					if (BluetoothControlModel.getSharedInstance().isConnected()) {
						CarDataModel.getSharedInstance().clearCurrentData();
						BluetoothControlModel.getSharedInstance().disconnect();
					} else {
						getBaseActivity().resetApp();
					}
				} else if (item.getTitle().equals(getResources().getString(R.string.dashboard_first_string))) {
					if (BluetoothControlModel.getSharedInstance().isConnected()) {
						CarDataModel.getSharedInstance().clearCurrentData();
						BluetoothControlModel.getSharedInstance().disconnect();
					} else {
						getBaseActivity().resetApp();
					}
				}
			}
		});

		LinearLayout holder = GlobalFunctions.createHorizontalLayout(getBaseActivity());
		holder.setLayoutParams(new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		holder.addView(titleExplanationLayout);
		holder.addView(checkbox);
		
		LinearLayout finalLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		finalLayout.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		finalLayout.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
		finalLayout.addView(holder);
		return finalLayout;
	}
}
