package com.valvirex.iidcontrolbase.widget.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.Locale;

/**
 * Abstract Wheel adapter.
 * 
 */
public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {

    // item resource for which a plain TextView is created
    private final static int TEXT_VIEW_ITEM_RESOURCE = -1;
    /**
     * Zero means "no resource". As a text resource, the item view itself must be the TextView. As
     * a layout resource, getView returns null.
     */
    protected final static int NO_RESOURCE = 0;
    protected Context context;
    private LayoutInflater inflater;
    private int itemResourceId;
    private int itemTextResourceId;
    private int emptyItemResourceId;
    private int textSize = DEFAULT_TEXT_SIZE; // default text size

    // text settings
    private final static int DEFAULT_TEXT_SIZE = 24;

    /**
     * Constructor
     * 
     * @param context
     *            the current context
     * @param itemResource
     *            the resource ID for a layout file containing a TextView to use when instantiating items
     * @param itemTextResource
     *            the resource ID for a text view in the item layout
     */
    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;

        // The itemResource argument is used only with multiple ECUs in dark mode. In every other
        // mode a fixed light or red layout replaces it.
        if (GlobalFunctions.customSettings.HAS_MULTIPLE_ECUS()) {
            if (!GlobalFunctions.useLightDisplayMode()) {
                itemResourceId = itemResource;
            } else {
                itemResourceId = R.layout.wheel_layout_light;
            }
        } else {
            itemResourceId = R.layout.wheel_layout_red;
        }

        itemTextResourceId = itemTextResource;

        // Obtained once here; getView needs it for every resource ID other than the two sentinel
        // values.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Constructor
     * 
     * @param context
     *            the current context
     */
    protected AbstractWheelTextAdapter(Context context) {
        // In dark multi-ECU mode this makes each item a TextView created in code that holds the
        // text itself. Other modes inflate a fixed layout instead.
        this(context, TEXT_VIEW_ITEM_RESOURCE);
    }

    /**
     * Constructor
     * 
     * @param context
     *            the current context
     * @param itemResource
     *            the resource ID for a layout file containing a TextView to use when instantiating items
     */
    private AbstractWheelTextAdapter(Context context, int itemResource) {
        this(context, itemResource, NO_RESOURCE);
    }

    /**
     * Gets text item resource Attributes ID
     * 
     * @return the item text resource ID
     */
    public int getItemTextResource() {
        return itemTextResourceId;
    }

    /**
     * Sets text item resource Attributes ID
     * 
     * @param resourceId
     *            the item text resource ID
     */
    protected void setItemTextResource(int resourceId) {
        itemTextResourceId = resourceId;
    }

    // Items

    /**
     * Returns text for specified item
     * 
     * @param index
     *            the item index
     * @return the text of specified items
     */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = null;
        // An index outside 0..getItemsCount()-1 gives null instead of throwing.
        if (index >= 0 && index < getItemsCount()) {
            if (cachedView == null) {
                cachedView = getView(itemResourceId, parent);
            }
            TextView textView = getTextView(cachedView, itemTextResourceId);
            // A null TextView leaves the view returned without text, for example a non-TextView
            // root with NO_RESOURCE.
            if (textView != null) {
                CharSequence text = getItemText(index);
                if (text == null) {
                    text = "";
                }
                // Formatting with %s turns the CharSequence into a plain String, so any styling
                // spans on the item text are dropped.
                textView.setText(String.format(Locale.getDefault(), "%s", text));

                // Styling is reapplied on every bind, so a reused view always gets the current
                // colour and text size.
                configureTextView(textView);
            }
            view = cachedView;
        }

        return view;
    }

    @Override
    public View getEmptyItem(View cachedView, ViewGroup parent) {
        if (cachedView == null) {
            cachedView = getView(emptyItemResourceId, parent);
        }
        // Only plain TextViews created in code are styled; inflated empty items keep their
        // layout's look.
        if (emptyItemResourceId == TEXT_VIEW_ITEM_RESOURCE && cachedView instanceof TextView) {
            configureTextView((TextView) cachedView);
        }

        return cachedView;
    }

    /**
     * Configures text view.
     * 
     * @param view
     *            the text view to be configured
     */
    private void configureTextView(TextView view) {
        view.setTextColor(GlobalFunctions.colorForText());
        view.setGravity(Gravity.CENTER);
        // setTextSize(float) takes scaled pixels, so the default of 24 follows the user's font
        // scale.
        view.setTextSize(textSize);
        view.setSingleLine(false);
        // Wrapping is allowed up to 1000 lines so long item text is not cut to a single line.
        view.setMaxLines(1000);
        view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        // Layout params are replaced on every call, overriding any set by an inflated layout.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Gets a TextView from a view.
     * 
     * @param view
     *            the view
     * @param textResourceId
     *            the resource ID of the TextView
     * @return the TextView
     * @throws IllegalStateException
     *             if the resource ID doesn't refer to a TextView
     */
    private TextView getTextView(View view, int textResourceId) {
        TextView text = null;
        try {
            // With NO_RESOURCE the view itself is used only if it is a TextView; otherwise the
            // result is null.
            if (textResourceId == NO_RESOURCE && view instanceof TextView) {
                text = (TextView) view;
            } else if (textResourceId != NO_RESOURCE) {
                // An ID that resolves to a view which is not a TextView raises ClassCastException
                // here, rethrown below as IllegalStateException.
                text = (TextView) view.findViewById(textResourceId);
            }
        } catch (ClassCastException e) {
            throw new IllegalStateException("AbstractWheelAdapter requires the resource ID to be a TextView", e);
        }

        return text;
    }

    /**
     * Gets a View for an item. This can be a TextView or an inflated XML layout
     * 
     * @param resourceId
     *            the resource identifier for the created view
     * @param parent
     *            the parent used for the layout parameters of the inflated view
     * @return the new view
     */
    private View getView(int resourceId, ViewGroup parent) {
        View view = null;
        switch (resourceId) {
        case NO_RESOURCE:
            view = null;
            break;

        case TEXT_VIEW_ITEM_RESOURCE:
            view = new TextView(context);
            break;

        default:
            // attachToRoot is false: the parent only supplies layout parameters, and the wheel
            // attaches the view later.
            view = inflater.inflate(resourceId, parent, false);
            break;

        }

        return view;
    }

}
