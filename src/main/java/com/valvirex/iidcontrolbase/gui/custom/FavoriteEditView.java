/*
 * Builds a vertical panel with a title above a list where the user chooses which favorite lists
 * hold one selected value and can create new lists. The adapter reserves row 0 for a name field
 * with a "+" button, and rows 1 to n show favoriteLists entries at index position - 1, each with a
 * full or empty star. Tapping a star or a list row goes through changeFavoriteState, which adds or
 * removes the value's permanent identifier, saves the favorites file through CarDataModel and
 * redraws the list. The editingState field is shared by the add row's text watcher and getView,
 * and it decides whether the "+" button is visible.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellLayout;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellSingleView;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;

public class FavoriteEditView extends LinearLayout {

	/**
	 * The caller's list, held by reference, so lists created here are appended straight into it
	 * before the favorites file is saved.
	 */
	private ArrayList<FavoriteData> favoriteLists;
	private FavoriteEditAdapter adapter;
	/**
	 * Value whose permanent identifier is toggled in each list; getView dereferences it for every
	 * favorite row, so it must be non-null.
	 */
	private ValueData selectedValue;
	private ListView listView;

	/**
	 * Adapter with one fixed add row at position 0 followed by one row per favorite list.
	 */
	private class FavoriteEditAdapter extends BaseAdapter {

		private Context ctx;

		public FavoriteEditAdapter(Context context) {
			this.ctx = context;
		}

		@Override
		public int getCount() {
			// One extra row for the add field, so an empty favorites list still shows a single
			// row.
			return favoriteLists.size() + 1;
		}

		/**
		 * Rows are resolved by position directly against favoriteLists, so no item object or
		 * stable id is supplied.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {

			// Giving the add row its own view type means its EditText, the only one with the text
			// watcher, is recycled only for position 0.
			return position == 0 ? 0 : 1;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Rows are built only when nothing can be recycled: label, edit text and button
			// wrapper in a horizontal row, wrapped by the table decorator.
			if (convertView == null) {

				LinearLayout root = GlobalFunctions.createHorizontalLayout(ctx);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				root.setLayoutParams(lp);

				// Title
				final TextView label = GlobalFunctions.createLabel(getContext(), 20, Gravity.CENTER_VERTICAL, "");
				label.setMinimumHeight(GlobalFunctions.getDIP(ctx, 44));

				// Edit Text && Button
				EditText et = new EditText(getContext());
				et.setGravity(Gravity.CENTER_VERTICAL);
				et.setMinimumHeight(GlobalFunctions.getDIP(ctx, 44));
				et.setTextSize(20);
				et.setBackgroundColor(Color.TRANSPARENT);
				et.setTextColor(GlobalFunctions.colorForText());
				et.setPadding(0, 0, 0, 0);
				if (position == 0) {
					// The watcher is attached only when the view is created for position 0, which
					// the separate view type keeps valid on reuse.
					et.addTextChangedListener(new ReferencialTextWatcher(et));
				}

				ImageView buttonImage = new ImageView(getContext());
				LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getContext(), 32), GlobalFunctions.getDIP(getContext(), 32));
				imageLp.setMargins(GlobalFunctions.getDIP(getContext(), 6), GlobalFunctions.getDIP(getContext(), 6), GlobalFunctions.getDIP(getContext(), 6), GlobalFunctions.getDIP(getContext(), 6));

				LinearLayout imageWrapper = GlobalFunctions.createHorizontalLayout(ctx);
				imageWrapper.setGravity(Gravity.CENTER_VERTICAL);
				imageWrapper.addView(buttonImage, imageLp);

				// Label and edit text each take weight 1, but each row type hides one with GONE,
				// so the visible one takes the free width.
				root.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				root.addView(et, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				root.addView(imageWrapper, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 44), LinearLayout.LayoutParams.MATCH_PARENT));

				convertView = GlobalFunctions.createTableDecorator(ctx, root);
			}

			// Update Line Decorator
			GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, position, getCount());

			LinearLayout root = (LinearLayout) convertView;
			// These index lookups rely on the decorator placing the content row at child 1 and on
			// the add order above: label 0, edit text 1, wrapper 2.
			LinearLayout left = (LinearLayout) root.getChildAt(1);
			TextView usr = (TextView) left.getChildAt(0);
			EditText et = (EditText) left.getChildAt(1);
			LinearLayout right = (LinearLayout) left.getChildAt(2);
			ImageView iv = (ImageView) right.getChildAt(0);

			// A recycled row may still hold focus from earlier use, so focus is cleared before it
			// is reused.
			et.clearFocus();
			// Reset, because a recycled add row may have been hidden by the editingState check
			// below.
			iv.setVisibility(View.VISIBLE);

			if (position == 0) {

				iv.setBackground(GlobalFunctions.createImageForTitle("+", 32, GlobalFunctions.colorForGreen()));
				// The tag hands the field to the click listener, which reads the new list name
				// from it.
				iv.setTag(et);

				usr.setVisibility(View.GONE);
				et.setHint(getResources().getString(R.string.live_value_favorite_add_title));
				et.setVisibility(View.VISIBLE);

				iv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Creates a list named with the typed text, appends it, empties the field,
						// saves the file, hides the keyboard and redraws the list.
						FavoriteData favData = new FavoriteData();
						favData.setName(((EditText) v.getTag()).getText().toString());
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed new favorite with name " + favData.getName());
						favoriteLists.add(favData);

						((EditText) v.getTag()).setText("");
						CarDataModel.getSharedInstance().saveFavoriteFile();
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
						editingState = 0;
						adapter.notifyDataSetChanged();

					}

				});

				// INVISIBLE rather than GONE keeps the button's 44dp slot, so the row layout
				// doesn't shift while typing.
				if (editingState == 0) {
					iv.setVisibility(View.INVISIBLE);
				}

			} else {

				// Skips the add row, so position 3 shows favoriteLists index 2.
				FavoriteData favData = favoriteLists.get(position - 1);
				usr.setText(favData.getName());
				// The star is full when this list already holds the selected value's permanent
				// identifier.
				if (favData.getPermaIdentifiers().contains(selectedValue.getPermanentIdentifier())) {

					if (GlobalFunctions.useLightDisplayMode())
						iv.setBackground(getResources().getDrawable(R.drawable.star_full_light));
					else
						iv.setBackground(getResources().getDrawable(R.drawable.star_full));
				} else {

					if (GlobalFunctions.useLightDisplayMode())
						iv.setBackground(getResources().getDrawable(R.drawable.star_empty_light));
					else
						iv.setBackground(getResources().getDrawable(R.drawable.star_empty));
				}

				// The tag carries the exact FavoriteData, so the star toggles the list it was
				// bound to even after the row is recycled.
				iv.setTag(favoriteLists.get(position - 1));
				iv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						FavoriteData favData = (FavoriteData) v.getTag();
						changeFavoriteState(favData);
					}

				});

				// Set the star selected state
				if (favData.getPermaIdentifiers().contains(selectedValue.getPermanentIdentifier())) {

					if (GlobalFunctions.useLightDisplayMode())
						iv.setBackground(getResources().getDrawable(R.drawable.star_full_light));
					else
						iv.setBackground(getResources().getDrawable(R.drawable.star_full));
				} else {
					if (GlobalFunctions.useLightDisplayMode())
						iv.setBackground(getResources().getDrawable(R.drawable.star_empty_light));
					else
						iv.setBackground(getResources().getDrawable(R.drawable.star_empty));
				}

				// Favorite rows show the name label and hide the edit text.
				usr.setVisibility(View.VISIBLE);
				et.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * 1 while the add row's field has text, 0 otherwise; getView reads it so a rebuilt add row
	 * keeps the right button visibility.
	 */
	private int editingState = 0;

	/**
	 * Text watcher for the add row that shows or hides its "+" button as the field becomes
	 * non-empty or empty.
	 */
	private class ReferencialTextWatcher implements TextWatcher {

		View referencedView;

		public ReferencialTextWatcher(View view) {
			this.referencedView = view;
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Goes from the EditText to its row layout and takes child 2, the wrapper that holds
			// the button image.
			LinearLayout ll = (LinearLayout) this.referencedView.getParent();
			LinearLayout rightView = (LinearLayout) ll.getChildAt(2);
			ImageView iv = (ImageView) rightView.getChildAt(0);

			// Typing "A" sets the state to 1 and shows the button; deleting back to "" sets 0 and
			// hides it.
			editingState = s.toString().length() > 0 ? 1 : 0;
			iv.setVisibility(editingState == 0 ? View.INVISIBLE : View.VISIBLE);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	}

	// ------------------ Interface Building ------------------------------

	private void init(ValueData givenValueData, ArrayList<FavoriteData> favData) {

		// The given list is kept by reference, not copied.
		this.selectedValue = givenValueData;
		this.favoriteLists = favData;

		this.setOrientation(LinearLayout.VERTICAL);

		ListView lv = GlobalFunctions.createListView(getContext());
		TextView tv = GlobalFunctions.createLabel(getContext(), 18, Gravity.CENTER_VERTICAL, getResources().getString(R.string.add_favorite_list_title));

		this.adapter = new FavoriteEditAdapter(getContext());
		lv.setAdapter(adapter);
		lv.setDivider(null);
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Taps on the add row are ignored here; any other row toggles the same list as its star.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (position != 0) {

					FavoriteData favData = favoriteLists.get(position - 1);
					changeFavoriteState(favData);
				}
			}
		});

		// The title gets a fixed 35dp height and the list takes all remaining height through
		// weight 1.
		this.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(), 35)));

		this.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

	}

	/**
	 * Only reachable through the public constructor, which passes no attributes and default style
	 * 0.
	 */
	private FavoriteEditView(Context context, AttributeSet attrs, int defStyle, ValueData givenValueData, ArrayList<FavoriteData> favData) {
		super(context, attrs, defStyle);
		init(givenValueData, favData);
	}

	public FavoriteEditView(Context context, ValueData givenValueData, ArrayList<FavoriteData> favData) {
		this(context, null, 0, givenValueData, favData);
	}

	/**
	 * Toggles membership of the selected value's permanent identifier in one list, then saves the
	 * favorites file and notifies the adapter so the stars are redrawn.
	 */
	private void changeFavoriteState(FavoriteData favData) {

		if (favData.getPermaIdentifiers().contains(selectedValue.getPermanentIdentifier())) {
			// remove from fave
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Remove Favorite " + favData.getName());
			favData.getPermaIdentifiers().remove(selectedValue.getPermanentIdentifier());
		} else {
			// add to fave
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Add Favorite " + favData.getName());
			favData.getPermaIdentifiers().add(selectedValue.getPermanentIdentifier());
		}

		CarDataModel.getSharedInstance().saveFavoriteFile();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Single-label cell with a 44dp star on the right whose fill reflects whether the given list
	 * contains the selected value.
	 */
	private class CellFavoriteEditCell extends CellSingleView {

		private final ImageView rightImage;

		public CellFavoriteEditCell(Context context) {
			super(context);

			LinearLayout background = (LinearLayout) getContentView();
			rightImage = new ImageView(context);
			// The 36dp left padding separates the star from the label.
			rightImage.setPadding(GlobalFunctions.getDIP(context, 36), GlobalFunctions.getDIP(context, 6), GlobalFunctions.getDIP(context, 6), GlobalFunctions.getDIP(context, 6));
			background.addView(rightImage, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 44), GlobalFunctions.getDIP(context, 44)));

		}

		public void setFavorite(FavoriteData favData) {

			primaryLabel.setText(favData.getName());
			// Uses containsValue on the list rather than the identifier lookup in getView.
			if (favData.containsValue(selectedValue)) {
				if (GlobalFunctions.useLightDisplayMode())
					rightImage.setBackgroundResource(R.drawable.star_full_light);
				else
					rightImage.setBackgroundResource(R.drawable.star_full);

			} else {
				if (GlobalFunctions.useLightDisplayMode())
					rightImage.setBackgroundResource(R.drawable.star_empty_light);
				else
					rightImage.setBackgroundResource(R.drawable.star_empty);
			}
		}

	}

	/**
	 * Cell with a name field and a "+" button that appears only while the field has text; pressing
	 * it appends a new list.
	 */
	private class CellFavoriteAddCell extends CellLayout {

		EditText textField;
		private boolean hasText = false;
		ImageView rightImage;

		private class ReferencialTextWatcher implements TextWatcher {

			View referencedView;

			public ReferencialTextWatcher(View view) {
				this.referencedView = view;
			}

			@Override
			public void afterTextChanged(Editable s) {

				hasText = s.toString().length() > 0;
				// Here GONE is used, so the field widens into the button's space when the text is
				// empty.
				rightImage.setVisibility(!hasText ? View.GONE : View.VISIBLE);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		}

		public CellFavoriteAddCell(Context context) {
			super(context);

			textField = GlobalFunctions.createEditText(context, context.getResources().getString(R.string.live_value_favorite_add_title), EditTextStyle.Dialog);
			textField.addTextChangedListener(new ReferencialTextWatcher(textField));
			textField.setPadding(GlobalFunctions.getDIP(context, 20), 0, 0, 0);
			LinearLayout root = GlobalFunctions.createHorizontalLayout(context);

			rightImage = new ImageView(context);
			rightImage.setVisibility(View.GONE);
			rightImage.setBackground(GlobalFunctions.createImageForTitle(context, "+", 32, GlobalFunctions.colorForAttribute(context, R.attr.color_button_positive_idle)));
			rightImage.setPadding(GlobalFunctions.getDIP(context, 36), GlobalFunctions.getDIP(context, 6), GlobalFunctions.getDIP(context, 6), GlobalFunctions.getDIP(context, 6));
			rightImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same steps as the adapter's add row: create from the typed name, append,
					// clear the field, save and refresh.
					FavoriteData favData = new FavoriteData();
					favData.setName(textField.getText().toString());
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed new favorite with name " + favData.getName());
					favoriteLists.add(favData);
					textField.setText("");
					CarDataModel.getSharedInstance().saveFavoriteFile();
					adapter.notifyDataSetChanged();
					listView.invalidateViews();

				}
			});

			root.addView(textField, new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(context, 44), 1));
			root.addView(rightImage, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 44), GlobalFunctions.getDIP(context, 44)));

			this.setContentView(root);
		}

	}

}
