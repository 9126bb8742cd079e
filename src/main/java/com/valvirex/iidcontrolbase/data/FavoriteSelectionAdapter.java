/*
 * Feeds an expandable list of favorite values grouped by ECU: each inner list of ecuData is one
 * group, and each ValueData in it is one row. getGroupView shows the ECU name of a group's first
 * value and expands the group. getChildView builds or reuses a decorated FavoriteCustomView row
 * and fills its label either from the custom name, unit and state, or from CCF formatting. remove
 * deletes a row from the selected favorite, from the backup list and from ecuData, then notifies
 * the list and the car model. ecuData must be set through setEcuData before the list asks for
 * counts or rows.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.FavoriteCustomView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import java.util.ArrayList;

public class FavoriteSelectionAdapter extends BaseExpandableListAdapter
{
    /**
     * Fixed at construction. When true, row labels use GlobalFunctions.getSpannableForCCF instead
     * of the name and unit with fitted or selected colours.
     */
    private boolean inCCF;
    private BaseActivity baseActivity;
    private Context ctx;
    private ArrayList<ArrayList<ValueData>> ecuData;
    private boolean inEditMode;
    private ValueData currentValueData;
    private FavoriteCustomView selectedView;
    private CellImageInterface cellImage;
    /**
     * Starts at -1; in the shown code only the constructor sets it, through the private setter.
     */
    private int selectedIndex;
    private FavoriteSelectionUIDelegate favoriteParentUIDelegate;

    public FavoriteSelectionUIDelegate getFavoriteParentUIDelegate()
    {
        return this.favoriteParentUIDelegate;
    }

    public void setFavoriteParentUIDelegate(FavoriteSelectionUIDelegate favoriteParentUIDelegate)
    {
        this.favoriteParentUIDelegate = favoriteParentUIDelegate;
    }

    public ArrayList<ArrayList<ValueData>> getEcuData()
    {
        return this.ecuData;
    }

    public ValueData getCurrentValueData()
    {
        return this.currentValueData;
    }

    public void setCurrentValueData(ValueData currentValueData)
    {
        this.currentValueData = currentValueData;
    }

    public void setCurrentValueData(int section, int row)
    {
        this.currentValueData = (ValueData) getChild(section, row);
    }

    public FavoriteCustomView getSelectedView()
    {
        return this.selectedView;
    }

    public void setSelectedView(FavoriteCustomView selectedView)
    {
        this.selectedView = selectedView;
    }

    public CellImageInterface getCellImage()
    {
        return this.cellImage;
    }

    public void setCellImage(CellImageInterface cellImage)
    {
        this.cellImage = cellImage;
    }

    public void setEcuData(ArrayList<ArrayList<ValueData>> ecuData)
    {
        this.ecuData = ecuData;
    }

    public int getSelectedIndex()
    {
        return this.selectedIndex;
    }

    private void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    public boolean isInEditMode()
    {
        return this.inEditMode;
    }

    public void setInEditMode(boolean inEditMode)
    {
        this.inEditMode = inEditMode;
    }

    public FavoriteSelectionAdapter(Context context, BaseActivity actContext, boolean inCCF)
    {
        this.inCCF = inCCF;
        this.baseActivity = actContext;
        this.ctx = context;
        this.setSelectedIndex(-1);
        this.inEditMode = false;
    }

    public void registerDataSetObserver(DataSetObserver ignored)
    {
        super.registerDataSetObserver(ignored);
    }

    public void unregisterDataSetObserver(DataSetObserver ignored)
    {
        super.unregisterDataSetObserver(ignored);
    }

    /**
     * Empty means no ECU groups. Because remove never leaves an empty group behind, no groups also
     * means no rows.
     */
    public boolean isEmpty()
    {
        return this.getGroupCount() == 0;
    }

    public Object getChild(int groupPosition, int childPosition)
    {
        return this.ecuData.get(groupPosition).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        ValueData item = (ValueData)this.getChild(groupPosition, childPosition);

        // A custom name from the selected favorite, keyed by the value's base64 permanent ID,
        // takes priority. If no favorite is selected or it has no entry, the value's own name is
        // used.
        String customName = null;
        if (CarDataModel.getSharedInstance().getSelectedFavorite() != null)
        {
            customName = CarDataModel.getSharedInstance().getSelectedFavorite().getCustomNames().get(item.getPermanentIdentifier().generateBase64ID());
        }
        if (customName == null)
        {
            customName = item.getName();
        }
        // Row views are built once and then recycled by the list. The name and edit flag given to
        // the constructor apply only to the first use, so label text and edit mode are set again
        // below on every call.
        if (convertView == null)
        {
            FavoriteCustomView view = new FavoriteCustomView(this.ctx, this, this.inEditMode, customName);
            view.setUp();

            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            convertView = GlobalFunctions.createTableDecorator(this.ctx, view);
        }
        LinearLayout tableLine = (LinearLayout)convertView;
        // The decorator from createTableDecorator is expected to hold the FavoriteCustomView as
        // its second child; setImage relies on the same position.
        FavoriteCustomView customView = (FavoriteCustomView) tableLine.getChildAt(1);
        // Section and row are set on every bind because a recycled view may last have shown a
        // different position.
        customView.setSection(groupPosition);
        customView.setRow(childPosition);
        GlobalFunctions.updateLineDecorator(this.ctx, tableLine, childPosition, this.getChildrenCount(groupPosition));
        TextView textLabel = customView.getLabel();
        if (this.inCCF)
        {
            textLabel.setText(GlobalFunctions.getSpannableForCCF(item, this.ctx), TextView.BufferType.SPANNABLE);
        }
        else
        {
            // Values whose type has a bit in ValueData.LV_TYPE_STATE_MASK, and values with an
            // empty unit, show only the name. All others show name (unit).
            if ((item.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0 || item.getUnit().isEmpty())
            {
                textLabel.setText(customName);
            }
            else
            {
                textLabel.setText(customName + " (" + item.getUnit() + ")");
            }
            // Gray for a value whose ECU is not fitted takes priority over the selected colour.
            if (!item.getParentECU().isFitted())
            {
                textLabel.setTextColor(Color.GRAY);
            }
            else if (item.isSelected())
            {
                textLabel.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
            }
            else
            {
                textLabel.setTextColor(GlobalFunctions.colorForText());
            }
        }

        // The cell image is refreshed only outside edit mode, so in edit mode a row keeps whatever
        // image its view last showed.
        if (!this.inEditMode)
        {
            this.setImage(convertView, item);
        }
        customView.setEditMode(this.inEditMode);

        return convertView;
    }

    public void remove(int groupPosition, int childPosition)
    {
        ValueData item = (ValueData)this.getChild(groupPosition, childPosition);
        AppLogging.log(AppLogging.LOG_GUI, 1, "Deleting " + item.getName());

        // Requires a selected favorite. The value's identifier is removed from it and the value
        // from the backup list, and its wanted value is set to IIDToolConsts.NA with 0 before the
        // row leaves ecuData.
        CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().remove(item.getPermanentIdentifier());
        CarDataModel.getSharedInstance().getSelectedLiveValuesBackup().remove(item);
        item.setWantedValue(IIDToolConsts.NA, 0);
        // Removing the last row of a group removes the whole group.
        if (this.ecuData.get(groupPosition).size() == 1)
        {
            //remove ECU also
            this.ecuData.remove(groupPosition);
        }
        else
        {
            this.ecuData.get(groupPosition).remove(childPosition);
        }
        // The list redraws from the updated ecuData before the car model's delegate hears
        // FAV_REMOVED_VALUE.
        this.notifyDataSetChanged();
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAV_REMOVED_VALUE);
    }

    public int getChildrenCount(int groupPosition)
    {
        return this.ecuData.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition)
    {
        return this.ecuData.get(groupPosition);
    }

    public int getGroupCount()
    {
        return this.ecuData.size();
    }

    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // The header is built once: a vertical layout whose first child is a row holding a 15 dip
        // bar and a label that takes the remaining width, followed by an empty view. The child
        // lookups below depend on that order.
        if (convertView == null)
        {
            LinearLayout tableView = GlobalFunctions.createVerticalLayout(this.baseActivity);
            convertView = tableView;
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            LinearLayout rowOne = GlobalFunctions.createHorizontalLayout(this.baseActivity);
            rowOne.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            View line = new View(this.baseActivity);
            line.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.baseActivity, 15), LinearLayout.LayoutParams.MATCH_PARENT));
            line.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());

            TextView theLabelText = GlobalFunctions.createLabel(this.baseActivity, 20, Gravity.CENTER_VERTICAL, "");
            theLabelText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            theLabelText.setMinHeight(GlobalFunctions.getDIP(this.baseActivity, 20));
            rowOne.addView(line);
            rowOne.addView(theLabelText);
            View line2 = new View(this.baseActivity);
            tableView.addView(rowOne);
            tableView.addView(line2);
        }
        // Each bind also expands the group, so groups never stay collapsed, and parent must be an
        // ExpandableListView for that cast.
        LinearLayout parentLayout = (LinearLayout)convertView;
        LinearLayout rowOne = (LinearLayout)parentLayout.getChildAt(0);
        TextView label = (TextView)rowOne.getChildAt(1);
        // The ECU name comes from the group's first value. That value exists because remove drops
        // a group instead of leaving it empty.
        label.setText(((ValueData)this.getChild(groupPosition,0)).getParentECU().getEcuName());
        label.setVisibility(View.VISIBLE);
        label.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());
        ((ExpandableListView)parent).expandGroup(groupPosition);
        return convertView;
    }

    /**
     * Requires cellImage to be set. The drawable chosen for the value becomes the background of
     * the row's image view.
     */
    public void setImage(View view, ValueData data)
    {
        LinearLayout tableLine = (LinearLayout) view;
        FavoriteCustomView customView = (FavoriteCustomView) tableLine.getChildAt(1);
        customView.image.setBackground(this.cellImage.getImage(data));
    }

    /**
     * With hasStableIds false and both ID methods returning 0, the list has no per-item identity
     * across data changes.
     */
    public boolean hasStableIds()
    {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    public boolean areAllItemsEnabled()
    {
        return true;
    }
}
