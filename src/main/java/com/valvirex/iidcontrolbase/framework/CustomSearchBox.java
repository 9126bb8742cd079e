/*
 * A horizontal search bar with two states. Collapsed, it shows a magnifier icon and a tappable
 * label. In edit mode it shows the icon, a one-line text field, a clear button when there is text,
 * and a cancel button. setEditMode is the switch: it stores the mode, refills or empties the
 * field, shows or hides the soft keyboard, and then calls setLayoutItems to rebuild the inner
 * layout's children. onMeasure sizes the inner layout, field and label from the box's width for
 * the current mode, and onLayout shows the cancel button only in edit mode. Only the two-argument
 * constructor creates the children and layout params that the other methods use.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.SizeData;
import com.valvirex.iidcontrolbase.gui.custom.CustomEditText;
import com.valvirex.iidcontrolbase.model.CarDataModel;

/**
 * This is a custom search box view class.
 */
public class CustomSearchBox extends LinearLayout {
	private LinearLayout layout;
	private View spacer;
	/**
	 * Public so callers can read the typed text; entering edit mode overwrites it with the shared
	 * main filter.
	 */
	public CustomEditText field;
	/**
	 * Shown only in collapsed mode; tapping it enters edit mode. Its text is never set in this
	 * class.
	 */
	public TextView label;
	private Context ctx;
	private ImageView image;
	private Button button;
	private Button cancel;
	/**
	 * Read by setLayoutItems, onMeasure and onLayout, so it must be set before those run.
	 */
	private boolean inEditMode;
	/**
	 * In dp; converted with getDIP for the inner layout, field and cancel heights, and for the
	 * wrap-content height.
	 */
	private final int minHeight = 44;

	/**
	 * Created once in the constructor; onMeasure rewrites the widths of the layout, field and
	 * label params on every pass.
	 */
	private LayoutParams imageParam;
	private LayoutParams buttonParam;
	private LayoutParams cancelParam;
	private LayoutParams layoutParam;
	private LayoutParams fieldParam;
	private LayoutParams labelParam;

	/**
	 * Stores only the context; children and params stay null, and setUp, setEditMode and onMeasure
	 * all dereference them.
	 */
	public CustomSearchBox(Context context) {
		super(context);
		ctx = context;
	}

	public CustomSearchBox(Context context, boolean isEditMode) {
		super(context);
		ctx = context;

		layout = GlobalFunctions.createHorizontalLayout(ctx);
		spacer = new View(ctx);
		label = new TextView(ctx);
		field = new CustomEditText(ctx);
		image = new ImageView(ctx);
		button = new Button(ctx);
		cancel = new Button(ctx);

		// Runs before setUp and before the params exist. The children it adds are not duplicated
		// later, because setUp's call to setLayoutItems starts with removeAllViews.
		setEditMode(isEditMode);

		// create layout params
		imageParam = new LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
		imageParam.setMargins(GlobalFunctions.getDIP(ctx, 5), GlobalFunctions.getDIP(ctx, 3), 0, 0);

		buttonParam = new LayoutParams(GlobalFunctions.getDIP(ctx, 20), GlobalFunctions.getDIP(ctx, 20));
		// The negative 5 dp left margin pulls the 20 dp clear button back toward the field.
		buttonParam.setMargins(GlobalFunctions.getDIP(ctx, -5), GlobalFunctions.getDIP(ctx, 3), 0, 0);

		cancelParam = new LayoutParams(LayoutParams.WRAP_CONTENT, GlobalFunctions.getDIP(ctx, minHeight));
		// Zero widths are placeholders; onMeasure assigns the real widths before any child is
		// measured.
		layoutParam = new LayoutParams(0, GlobalFunctions.getDIP(ctx, minHeight));
		fieldParam = new LayoutParams(0, GlobalFunctions.getDIP(ctx, minHeight));
		labelParam = new LayoutParams(0, LayoutParams.MATCH_PARENT);

		setUp();
	}

	public void setUp() {
		// sets up the child views, their styles and listeners
		spacer.setBackgroundColor(Color.TRANSPARENT);
		field.setBackgroundColor(Color.TRANSPARENT);
		field.setTextColor(GlobalFunctions.colorForText());
		field.setTextSize(18);
		field.setButtonDone();
		field.setGravity(Gravity.CENTER_VERTICAL);
		field.setMaxLines(1);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		field.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Only the "next" and "done" editor actions are consumed, by hiding the keyboard and
		        // dropping focus. Other actions return false, so default handling still runs.
		        if(actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
		        	InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(layout.getWindowToken(), 0);
		            field.clearFocus();
		            requestLayout();
		            return true;
		        }
		        return false;
		    }
		});
		label.setBackgroundColor(Color.TRANSPARENT);
		label.setTextColor(GlobalFunctions.customSettings.TITLEBAR_LIGHT_GRADIENT_COLOR_LIGHT());
		label.setTextSize(16);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setSingleLine(true);
		
		// set loupe
		image.setBackground(getResources().getDrawable(R.drawable.loupe));

		// set delete button
		button.setBackground(getResources().getDrawable(R.drawable.delete_text));
		button.setGravity(Gravity.CENTER_VERTICAL);

		// setup cancel button
		cancel.setText(getResources().getString(R.string.cancel_string));
		cancel.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		// The app identifier "BAS2" gets its own fixed cancel background. Other apps pick one of
		// two fixed colors by display mode; the inner layout's background further down follows the
		// same three-way choice.
		if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("BAS2")) {
			if (GlobalFunctions.useLightDisplayMode()) {
				cancel.setBackgroundColor(0xffb5b5b5);
			} else {
				cancel.setBackgroundColor(0xff181818);
			}
		} else {
			cancel.setBackgroundColor(0xff540f14);
		}
		cancel.setTextSize(16);
		cancel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(false);
			}
		});

		setOrientation(LinearLayout.HORIZONTAL);
		
		spacer.setClickable(false);
		label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(true);
			}
		});
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clear button itself stays visible after clearing, because only
				// setLayoutItems decides whether it is added.
				field.setText("");
			}
		});
		
		// setup layout stuff
		if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("BAS2")) {
			if (GlobalFunctions.useLightDisplayMode()) {
				layout.setBackground(getResources().getDrawable(R.drawable.search_box_background_light));
			} else {
				layout.setBackground(getResources().getDrawable(R.drawable.search_box_background));
			}
		} else {
			layout.setBackground(getResources().getDrawable(R.drawable.search_box_background_red));
		}
		
		setLayoutItems();
		// The box has exactly two direct children, the inner layout and then cancel, and onLayout
		// positions both.
		addView(layout);
		addView(cancel);
	}

	/**
	 * Rebuilds the inner layout from scratch. If the field holds "abc" in edit mode, it gets icon,
	 * field and clear button; if the field is empty, only icon and field.
	 */
	public void setLayoutItems() {
		layout.removeAllViews();
		if (inEditMode) {
			layout.addView(image);
			layout.addView(field);
			if (!field.getText().toString().equals("")) {
				layout.addView(button);
			}
			field.requestFocus();
		} else {
			layout.addView(image);
			layout.addView(label);
		}
	}
	
	/**
	 * The field's text is never written back to the main filter in this class. Cancelling discards
	 * the typed text, and the next entry reloads the stored filter.
	 */
	public void setEditMode(boolean editMode) {
		// The children are swapped after the field is refilled. The clear button's presence
		// therefore reflects the text set by this call.
		inEditMode = editMode;
		
		InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inEditMode) {
			field.setText(CarDataModel.getSharedInstance().getMainFilter());
			mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			field.requestFocus();
		} else {
			field.setText("");
			mgr.hideSoftInputFromWindow(layout.getWindowToken(), 0);
		}
		setLayoutItems();
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		ViewGroup.LayoutParams p = getLayoutParams();
		// Needs the box's own layout params, so it runs only once the box has been added to a
		// parent with params.
		SizeData d = measureWantedSize(widthMeasureSpec, heightMeasureSpec, p.width, p.height);
		int measuredWidth = d.getWidth();
        int measuredHeight = d.getHeight();
        
        // In edit mode 140 dp is subtracted, leaving room for the icon, clear button and cancel;
        // collapsed mode subtracts 44 dp for the icon only. At density 1 with width 360, edit mode
        // gives layout 290 and field 220, and collapsed mode gives layout 360 and field 316.
        int roundedImageMargin = GlobalFunctions.getDIP(ctx, 140);
        int singleRoundedImageMargin = GlobalFunctions.getDIP(ctx, 44);

        if (inEditMode) {
			layoutParam.width = measuredWidth - GlobalFunctions.getDIP(ctx, 70);
			fieldParam.width = measuredWidth - roundedImageMargin;
			labelParam.width = measuredWidth - roundedImageMargin;
		} else {
			layoutParam.width = measuredWidth;
			fieldParam.width = measuredWidth - singleRoundedImageMargin;
			labelParam.width = measuredWidth - singleRoundedImageMargin;
		}

		layout.setLayoutParams(layoutParam);
		field.setLayoutParams(fieldParam);
		label.setLayoutParams(labelParam);

		image.setLayoutParams(imageParam);
		button.setLayoutParams(buttonParam);
		cancel.setLayoutParams(cancelParam);

		button.setGravity(Gravity.CENTER_VERTICAL);

		if (inEditMode) {
			// In edit mode the inner layout is 70 dp narrower; onLayout gives that strip to the
			// cancel button.
			measureChild(layout, measuredWidth - GlobalFunctions.getDIP(ctx, 70), GlobalFunctions.getDIP(ctx, minHeight));
		} else {
			measureChild(layout, measuredWidth, GlobalFunctions.getDIP(ctx, minHeight));
		}
		// Measured against 50 dp, so cancel's wrap-content width is bounded by that value.
		measureChild(cancel, GlobalFunctions.getDIP(ctx, 50), GlobalFunctions.getDIP(ctx, minHeight));
		
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Centers cancel vertically; with both heights at 44 the top is 0.
		int cancelTop = (getMeasuredHeight() - cancel.getMeasuredHeight())/2;
		
		layout.requestLayout();

		if (inEditMode) {
			layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
			// cancel button sits right after the search field
			cancel.layout(layout.getMeasuredWidth(), cancelTop, layout.getMeasuredWidth() + cancel.getMeasuredWidth(), cancelTop + cancel.getMeasuredHeight());
		} else {
			layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
			// Collapsed mode gives cancel a zero-size rectangle, hiding it without removing it
			// from the hierarchy.
			cancel.layout(0, 0, 0, 0);
		}
	}

	/**
	 * Width: EXACTLY takes the spec size. Otherwise WRAP_CONTENT asks for 300 dp, MATCH_PARENT for
	 * the spec size, and a fixed value for itself, then AT_MOST caps the result. For example,
	 * WRAP_CONTENT under AT_MOST 200 at density 1 gives 300 capped to 200.
	 */
	private SizeData measureWantedSize(int widthMeasureSpec, int heightMeasureSpec, int wantedWidth, int wantedHeight) {
        int measuredWidth;
        int measuredHeight;

        // Figure out the MeasureSpec size
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Figure out the MeasureSpec mode
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthSpecMode == MeasureSpec.EXACTLY) {
            // Parent has chosen width; we can't exceed it
            measuredWidth = widthSpecSize;
        } else {
        	switch (wantedWidth) {
        		case ViewGroup.LayoutParams.WRAP_CONTENT:
        			measuredWidth = GlobalFunctions.getDIP(getContext(), 300);
        			break;
        		case ViewGroup.LayoutParams.MATCH_PARENT:
        			measuredWidth = widthSpecSize;
        			break;
        		default:
        			measuredWidth = wantedWidth;
        			break;
        	}

            // Parent has suggested a maximum for this view's width.
            if (widthSpecMode == MeasureSpec.AT_MOST) {
            	if (measuredWidth > widthSpecSize) {
            		measuredWidth = widthSpecSize;
            	}
            }
        }

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            // Parent has chosen size; we can't exceed it
            measuredHeight = heightSpecSize;
        } else {
        	// For height, only WRAP_CONTENT gets its own value, the 44 dp minimum; a fixed height
        	// falls through to the spec size like MATCH_PARENT.
        	switch (wantedHeight) {
	    		case ViewGroup.LayoutParams.WRAP_CONTENT:
	    			measuredHeight = GlobalFunctions.getDIP(getContext(), minHeight);
	    			break;
	    		case ViewGroup.LayoutParams.MATCH_PARENT:
	    			measuredHeight = heightSpecSize;
	    			break;
	    		default:
	    			measuredHeight = heightSpecSize;
	    			break;
    		}

            if (heightSpecMode == MeasureSpec.AT_MOST) {
            	if (measuredHeight > heightSpecSize) {
            		measuredHeight = heightSpecSize;
            	}
            }
        }

        return new SizeData(measuredWidth, measuredHeight);
    }
}
