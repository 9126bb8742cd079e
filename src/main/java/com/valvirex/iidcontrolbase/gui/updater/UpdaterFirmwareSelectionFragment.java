/*
 * Shows the next-firmware list from a shared UpdaterInfo as a single-choice list and writes the
 * tapped row back into that same object. onCreateView builds a vertical layout with a header label
 * over a ListView, backed by an inner adapter that reads info's list once when it is created. The
 * chosen index lives only in UpdaterInfo. Both the click handler and getView compare against it to
 * set each row's check mark, so other screens holding the same UpdaterInfo see the selection.
 */
package com.valvirex.iidcontrolbase.gui.updater;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;

import java.util.ArrayList;
import java.util.Locale;

public class UpdaterFirmwareSelectionFragment extends BaseFragment {

    /**
     * Shared with the code that created this fragment. It is read to fill the list and written on
     * each tap.
     */
    UpdaterInfo info;
    FirmwareAdapter adapter;
    ListView table;

	public UpdaterFirmwareSelectionFragment(UpdaterInfo info) {
        this.info = info;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity)getActivity());
		setViewName(getResources().getString(R.string.firmwares_title));
        // ADJUST_RESIZE makes the window resize when the soft keyboard appears instead of panning.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new FirmwareAdapter(getBaseActivity());
        CheckedTextView topLabel = GlobalFunctions.createLabel(getBaseActivity(), getBaseActivity().getString(R.string.firmwares_title), LabelStyle.TABLE_HEADER);
        table = GlobalFunctions.createListView(getBaseActivity());
        // A zero height with weight 1 lets the list take all vertical space left below the header
        // label.
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        table.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the raw list position; nothing here checks it against the list size.
                info.setChosenFirmwareIndex(position);
                table.setItemChecked(position, position == info.getChosenFirmwareIndex());

            }
        });

        layout.addView(topLabel);
        layout.addView(table);
        return finalizeFragment(layout);
	}

    private class FirmwareAdapter extends BaseAdapter {

        private final Context ctx;
        private ArrayList<UpdaterFirmwareInfo> elements;


        /**
         * Captures the list reference once. A later setNextFirmwares call on info is not seen by
         * this adapter, and a null list makes getCount throw.
         */
        private FirmwareAdapter(Context ctx) {
            this.ctx = ctx;
            elements = info.getNextFirmwares();
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled views are cast to CellView below, so only CellViews made here may come
                // back as convertView.
                convertView = new CellView(ctx, CellViewType.DOUBLE_VERTICAL, true);
            }
            // This local shadows the fragment's info field, which is why the check-mark line below
            // names the outer one explicitly.
            UpdaterFirmwareInfo info = elements.get(position);
            CellView thisView = (CellView)convertView;
            thisView.updateCell(position, getCount());
            thisView.setDisplayingRightView(true);
            // The "%s%s" format joins name and type string with no separator. The locale has no
            // effect on plain string arguments.
            String typeName = String.format(Locale.CANADA, "%s%s", info.getName(), info.typeString());
            thisView.setPrimaryLabel(typeName);
            thisView.setSecondaryLabel(info.getFirmDescription());
            // Re-applies the check state on every bind, so a recycled row shows the check for the
            // current chosen index and not the row it was last used for.
            table.setItemChecked(position, position == UpdaterFirmwareSelectionFragment.this.info.getChosenFirmwareIndex());
            return convertView;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }
}
