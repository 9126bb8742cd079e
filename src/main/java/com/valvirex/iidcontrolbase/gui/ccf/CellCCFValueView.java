/*
 * Fills a table cell with one configuration value. The primary label is the selected favorite's
 * custom name for the value when there is one, otherwise the value's own name. Up to two rows
 * follow, each pairing a colored label with the state name looked up through the value for its
 * first entry. A current row appears when either the current or the wanted first entry is not NA,
 * and a new row appears only when the wanted one is not NA.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.content.Context;
import android.text.Html;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellTableView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellTableViewRow;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.util.Locale;

/**
 * Class used to represent a cell inside a table view
 */
public class CellCCFValueView extends CellTableView {

	public CellCCFValueView(final Context context, final boolean autoSized) {
		super(context, autoSized);
	}

	public void setValue(final ValueData value) {
		String label = null;
		// The favorite is checked for null before asking for a custom name, and a null name from
		// it also falls back to the value's name below.
		if (CarDataModel.getSharedInstance().getSelectedFavorite() != null) {
			label = CarDataModel.getSharedInstance().getSelectedFavorite().customNameForValue(value);
		}
		if (label == null) {
			label = value.getName();
		}
		setPrimaryLabel(label, LabelStyle.NO_CHANGE, LabelColor.NO_CHANGE);

		// Rows are cleared first so that reusing the cell for another value does not keep the
		// earlier value's rows.
		clearRows();

		// The current row is also added when only the wanted entry is set, so a new row never
		// appears without a current row above it.
		if (value.getCurrentValue().get(0) != IIDToolConsts.NA || value.getWantedValue().get(0) != IIDToolConsts.NA) {
			final String labelFormat = "<font color ='%s'>%s:</font>";
			String labelText = String.format(Locale.getDefault(), labelFormat,
					GlobalFunctions.colorCodeForText(getContext()), getContext().getResources().getString(R.string.car_configs_current_label));

			final String valueFormat = "<font color ='%s'>%s</font>";
			String valueText = String.format(valueFormat, GlobalFunctions.colorCodeForPositive(getContext()),
					value.stateForValue(value.getCurrentValue().get(0)).getStateName());

			// Html.fromHtml with flag 0 turns the font tags into styled text, so label and state
			// each carry their own color.
			addRow(new CellTableViewRow(Html.fromHtml(labelText, 0), Html.fromHtml(valueText, 0)));
		}

		if (value.getWantedValue().get(0) != IIDToolConsts.NA) {
			final String labelFormat = "<font color ='%s'>%s:</font>";
			String labelText = String.format(labelFormat, GlobalFunctions.colorCodeForText(getContext()),
					getContext().getResources().getString(R.string.car_configs_new_label));

			final String valueFormat = "<font color ='%s'>%s</font>";
			String valueText = String.format(valueFormat, GlobalFunctions.colorCodeForSelected(getContext()),
					value.stateForValue(value.getWantedValue().get(0)).getStateName());

			addRow(new CellTableViewRow(Html.fromHtml(labelText, 0), Html.fromHtml(valueText, 0)));
		}
	}

}
