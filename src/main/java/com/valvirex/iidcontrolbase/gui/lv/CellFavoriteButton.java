/*
 * Shows a star icon for one ValueData: a full star if the model says it is a favorite, an empty
 * one otherwise, in light or dark variants. Tapping the icon opens a dialog holding a
 * FavoriteEditView for the LV or CCF favorites list, chosen by the value's type bits. setValue
 * must run before updateCell or any tap, since both read value without a null check.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.FavoriteEditView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellButtonView;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;

public class CellFavoriteButton extends CellButtonView {
	/**
	 * Set from outside through setValue. It drives both the icon state and the list chosen on tap.
	 */
	private ValueData value;
	
	private ImageView favoriteImage;
	private LinearLayout containerView;

	public CellFavoriteButton(final Context context) {
		super(context);

		favoriteImage = new ImageView(context);
		favoriteImage.setForegroundGravity(Gravity.CENTER_VERTICAL);

		// set image size to 32 px and set a border around the image causing a margin/padding of 6 px.
		// as a result: layout size = image size + 2 * border size) = 1 * 32px + 2 * 6px = 46 px
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 32), GlobalFunctions.getDIP(context, 32));
		param.setMargins(GlobalFunctions.getDIP(context, 6), GlobalFunctions.getDIP(context, 6), GlobalFunctions.getDIP(context,6), GlobalFunctions.getDIP(context, 6));

		containerView = GlobalFunctions.createHorizontalLayout(context);
		containerView.addView(favoriteImage,param);
		containerView.setGravity(Gravity.CENTER_VERTICAL);

		containerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed favorite icon for " + value.getName());

				ArrayList favorites;

				// Bit 0x10 selects the LV list and 0x40 the CCF list. 0x10 is tested first, so a
				// type with both bits goes to LV. Any other type passes a null list to the edit
				// view.
				if ((value.getValueType() & 0x10) > 0) {
					favorites = CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites();
				} else if ((value.getValueType() & 0x40) > 0) {
					favorites = CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites();
				} else {
					// Should not happen
					favorites = null;
				}

				FavoriteEditView editView = new FavoriteEditView(context, value, favorites);
				editView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				CustomDialog dialog = new CustomDialog(context, editView, DialogButtons.CONTINUE);
				// The OK button only logs the press.
				dialog.setPositiveButton(getResources().getString(R.string.ok_string), v1 -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
				dialog.create();
			}
		});

		addView(containerView);
		setPadding(0,0,0,0);
	}

	public void setValue(ValueData value) {
		this.value = value;
	}
	
	@Override
	public void updateCell(int pos, int count) {
		// pos and count are ignored. Favorite state is read from the model on every call, so a
		// reused cell reflects the value it holds now.
		boolean isValueFavoritable = CarDataModel.getSharedInstance().canValueBeFavorite(value);
		boolean isFavorite = CarDataModel.getSharedInstance().isValueFavorite(value);
		boolean lightMode = GlobalFunctions.useLightDisplayMode();

		favoriteImage.setVisibility(View.VISIBLE);
		// The star is hidden when the app setting equals "GAP Flasher" (ignoring case) or the
		// model reports the value cannot be a favorite. The drawable below is still assigned in
		// that case.
		if(GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher") || !isValueFavoritable) {
			favoriteImage.setVisibility(View.GONE);
		}

		if (isFavorite) {
			favoriteImage.setBackgroundResource(lightMode ? R.drawable.star_full_light : R.drawable.star_full);
		} else {
			favoriteImage.setBackgroundResource(lightMode ? R.drawable.star_empty_light : R.drawable.star_empty);
		}
	}
	
	/**
	 * Left empty so that base-class checked and image calls cannot change the star, which
	 * updateCell alone controls.
	 */
	@Override
	public void setChecked(boolean checked) {
	}

	@Override
	public void setImageResource(int resourceId) {
	}
}
