/*
 * Shows one favorite entry as a horizontal row made of a text label, an icon, an editable text
 * field that shares the label's slot, and a transparent spacer. In edit mode, touching the label
 * swaps it for the field so the entry can be renamed. Tapping the icon arms a trash state, and a
 * second tap removes the entry through the shared FavoriteSelectionAdapter. The adapter remembers
 * the selected row, so starting a rename or delete on one row first resets the row selected before
 * it. Changes are announced as CarDataModel car events, and onMeasure and onLayout place the
 * children by hand according to the mode and the delete state.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FavoriteSelectionAdapter;
import com.valvirex.iidcontrolbase.data.SizeData;
import com.valvirex.iidcontrolbase.gui.custom.CustomEditText;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.Locale;

public class FavoriteCustomView extends LinearLayout {
    private final int minHeight = 50;
    private Context ctx;
    private FavoriteSelectionAdapter adapter;
    public CustomEditText field;
    public TextView label;
    public ImageView image;
    private View spacer;
    /**
     * isEditing is set only by setEditing outside the delete state; isDeleting marks that the
     * trash icon is armed, so the next image tap deletes the entry.
     */
    private boolean isEditing, isDeleting;
    /**
     * The touch handlers pass row and section to setCurrentValueData and remove, so they must be
     * set to the entry's position before the user can tap.
     */
    private int row;
    private int section;
    /**
     * Text loaded into the field when editing starts; typed text reaches it only through
     * updateFavName.
     */
    private String FavName;
    /**
     * Gates setEditing, setDeleting and toggleOldView, and is cleared after a deletion, which
     * turns those calls into no-ops for this row.
     */
    private boolean inEditMode;
    /**
     * Kept so that leaving the delete state can put the rename listener back on the label.
     */
    private View.OnTouchListener labelEditListener;

    /**
     * Created once and applied again in every onMeasure, where the field and label widths are
     * rewritten.
     */
    private LinearLayout.LayoutParams imageParam, imageEditParam, spacerParam, fieldParam, labelParam;

    public CustomEditText getField() {
        return field;
    }

    public TextView getLabel() {
        return label;
    }

    public boolean isDeleting() {
        return isDeleting;
    }

    /**
     * setEditing(true) reloads the field from FavName, so text typed but not copied here is
     * replaced on the next edit.
     */
    public void updateFavName() {
        FavName = field.getText().toString();
    }

    /**
     * setEditMode runs before the layout params exist, but none of its work reads them; they are
     * first read in onMeasure. The children are not attached here, so setUp must follow.
     */
    public FavoriteCustomView(Context context, FavoriteSelectionAdapter adapter, boolean editMode, String favName) {
        super(context);
        this.ctx = context;
        this.FavName = favName;
        this.adapter = adapter;
        spacer = new View(ctx);
        field = new CustomEditText(ctx);
        label = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
        image = new ImageView(ctx);

        isEditing = false;
        isDeleting = false;
        setEditMode(editMode);

        // Maintain the image views dimensions
        imageParam = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 32), GlobalFunctions.getDIP(context, 32));
        imageParam.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6),
                GlobalFunctions.getDIP(ctx, 6));
        imageEditParam = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 50), GlobalFunctions.getDIP(context, 50));
        spacerParam = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 12), GlobalFunctions.getDIP(context, 50));
        fieldParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        labelParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
    }

    /**
     * Must be called once after construction to attach the children. The field starts invisible,
     * so only the label shows until a rename begins.
     */
    public void setUp() {
        spacer.setBackgroundColor(Color.TRANSPARENT);
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setTextColor(GlobalFunctions.colorForText());
        field.setTextSize(16);
        field.setVisibility(View.INVISIBLE);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        label.setBackgroundColor(Color.TRANSPARENT);
        label.setGravity(Gravity.CENTER_VERTICAL);
        this.setOrientation(LinearLayout.HORIZONTAL);
        addView(label);
        addView(image);
        addView(field);
        addView(spacer);

    }

    /**
     * With mode true, installs the rename listener on the label and the delete listener on the
     * image, then resets both states; setDeleting(false) also sets the delete icon. With mode
     * false, listeners set by an earlier call are not removed, but the label and field are made
     * unclickable and the label is shown.
     */
    public void setEditMode(boolean mode) {
        spacer.setClickable(false);
        inEditMode = mode;
        if (mode) {
            field.setClickable(true);
            label.setClickable(true);
            labelEditListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // touched is never changed, so the listener returns false and the label's own
                    // touch handling still runs after it.
                    boolean touched = false;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Label for editing");
                        // While the trash icon is armed, a label press cancels editing mode
                        // through the parent delegate instead of starting a rename.
                        if (FavoriteCustomView.this.isDeleting)
                            adapter.getFavoriteParentUIDelegate().cancelEditingMode();
                        else {
                            // Registers this entry as current and resets any other selected row
                            // before the field is shown.
                            FavoriteCustomView.this.adapter.setCurrentValueData(section, row);
                            toggleOldView();
                            setEditing(true);
                        }
                    }

                    return touched;
                }
            };
            label.setOnTouchListener(labelEditListener);

            // The first tap arms deletion and a second tap on the armed icon removes the entry;
            // see setDeleting.
            image.setOnClickListener(new OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             FavoriteCustomView.this.adapter.setCurrentValueData(section, row);
                                             toggleOldView();
                                             FavoriteCustomView.this.setDeleting(true);
                                         }
                                     }

            );
            setDeleting(false);
            setEditing(false);
        } else //disable everything
        {
            field.setClickable(false);
            label.setClickable(false);
            field.setVisibility(View.INVISIBLE);
            label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when edit mode is off or this row is already selected. Otherwise the previous
     * row leaves editing, then deleting, and this row becomes selected. Calling the private
     * setDeleting on the other instance compiles because it is the same class.
     */
    private void toggleOldView() {
        if (inEditMode && adapter.getSelectedView() != this) {
            if (adapter.getSelectedView() != null) {
                adapter.getSelectedView().setEditing(false);
                adapter.getSelectedView().setDeleting(false);
            }
            adapter.setSelectedView(this);
        }
    }


    /**
     * Reads the layout params the parent assigned, so the view must be attached with params before
     * it is measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        ViewGroup.LayoutParams params = this.getLayoutParams();

        SizeData wantedSize = this.measureWantedSize(widthMeasureSpec, heightMeasureSpec, params.width, params.height);
        // Example: a 400dp-wide row gives the field and label 325dp each.
        int myWidth = wantedSize.getWidth();
        int myHeight = wantedSize.getHeight();

        // Minus width of the spacer and image so that screen displays picture and spacer without scrolling left and right
        fieldParam.width = labelParam.width = myWidth - GlobalFunctions.getDIP(ctx,75);

        // The image gets 50x50dp in edit mode and 32x32dp with 6dp margins otherwise, which
        // decides where onLayout puts the label.
        this.field.setLayoutParams(fieldParam);
        if (inEditMode) {
            this.image.setLayoutParams(imageEditParam);
        } else {
            this.image.setLayoutParams(imageParam);
        }
        this.label.setLayoutParams(labelParam);
        this.spacer.setLayoutParams(spacerParam);

        // The field, label, image and spacer params all carry fixed widths, so each child is
        // measured to exactly that width whatever size is passed here.
        this.measureChild(this.field, myWidth - GlobalFunctions.getDIP(ctx,75), GlobalFunctions.getDIP(ctx,50));
        // The label's measured height becomes the row height, raised to at least 50dp: a 30dp
        // label gives a 50dp row and an 80dp label keeps 80dp.
        this.measureChild(this.label, myWidth - GlobalFunctions.getDIP(ctx,75), myHeight);
        this.measureChild(this.image, GlobalFunctions.getDIP(ctx, 44), GlobalFunctions.getDIP(ctx, 44));
        this.measureChild(this.spacer, GlobalFunctions.getDIP(ctx, 25), GlobalFunctions.getDIP(ctx, 50));
        // Set the dimensions of the view
        this.setMeasuredDimension(myWidth, this.label.getMeasuredHeight() < GlobalFunctions.getDIP(ctx, 50)
                ? GlobalFunctions.getDIP(ctx, 50) : this.label.getMeasuredHeight());
    }

    /**
     * Coordinates are relative to this view, so the l, t, r and b arguments are not used.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: a 50dp row and a 32dp image give a 9dp top offset.
        int imageTopPosition = (this.getMeasuredHeight() - this.image.getMeasuredHeight()) / 2; //centering the image
        int labelTopPosition = (this.getMeasuredHeight() - this.label.getMeasuredHeight()) / 2; //centering the label

        if (inEditMode) {
            // In the delete state the label and field start at 0, the spacer follows the label and
            // the trash icon follows the spacer; for a 400dp row that is label 0 to 325dp, spacer
            // 325 to 337dp and icon 337 to 387dp.
            if (isDeleting) {
                this.field.layout(0, labelTopPosition, field.getMeasuredWidth(), labelTopPosition
                        + field.getMeasuredHeight());
                this.label.layout(0, labelTopPosition, label.getMeasuredWidth(), labelTopPosition
                        + label.getMeasuredHeight());

                image.layout(label.getMeasuredWidth()+this.spacer.getMeasuredWidth(), imageTopPosition,
                        image.getMeasuredWidth()+label.getMeasuredWidth()+this.spacer.getMeasuredWidth(), imageTopPosition
                                + image.getMeasuredHeight());

            } else {

                // In the rename state the 50dp icon sits at the left edge and the label and field
                // start right after it, at 50dp.
                field.layout(image.getMeasuredWidth(), labelTopPosition,
                        image.getMeasuredWidth() + field.getMeasuredWidth(), labelTopPosition
                                + field.getMeasuredHeight());
                label.layout(image.getMeasuredWidth(), labelTopPosition,
                        image.getMeasuredWidth() + label.getMeasuredWidth(), labelTopPosition
                                + label.getMeasuredHeight());
                image.layout(0, imageTopPosition, image.getMeasuredWidth(), imageTopPosition
                        + image.getMeasuredHeight());
            }
            this.spacer.layout(label.getMeasuredWidth(), 0, label.getMeasuredWidth() + spacer.getMeasuredWidth(), this.spacer.getMeasuredHeight());

        } else {

            // Format for alignment to the left
            this.field.layout(GlobalFunctions.getDIP(ctx, 6) + this.spacer.getMeasuredWidth() + this.image.getMeasuredWidth(),
                    labelTopPosition, GlobalFunctions.getDIP(ctx, 6) + spacer.getMeasuredWidth() + this.field.getMeasuredWidth()
                            + this.image.getMeasuredWidth(), labelTopPosition + this.field.getMeasuredHeight());
            // With the 32dp image and 12dp spacer, the icon spans 6 to 38dp, the spacer 38 to 50dp
            // and the label starts at 6 + 12 + 32 = 50dp.
            this.label.layout(GlobalFunctions.getDIP(ctx, 6) + this.spacer.getMeasuredWidth() + this.image.getMeasuredWidth(),
                    labelTopPosition, GlobalFunctions.getDIP(ctx, 6) + spacer.getMeasuredWidth() + this.label.getMeasuredWidth()
                            + this.image.getMeasuredWidth(), labelTopPosition + this.label.getMeasuredHeight());
            this.image.layout(GlobalFunctions.getDIP(ctx, 6), imageTopPosition, GlobalFunctions.getDIP(ctx, 6) + this.image.getMeasuredWidth(),
                    imageTopPosition + this.image.getMeasuredHeight());
            this.spacer.layout(GlobalFunctions.getDIP(ctx, 6) + this.image.getMeasuredWidth(), 0,
                    GlobalFunctions.getDIP(ctx, 6) + spacer.getMeasuredWidth() + this.image.getMeasuredWidth(),
                    this.spacer.getMeasuredHeight());

        }
    }

    /**
     * Acts only in edit mode. In the delete state it only sends FAV_REMOVE_VALUE again and leaves
     * isEditing and the children unchanged.
     */
    public void setEditing(boolean mode) {
        if (inEditMode) {
            if (isDeleting) {
                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAV_REMOVE_VALUE);
            } else {
                InputMethodManager imm = (InputMethodManager) ctx
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                if (mode) {
                    // Starting a rename swaps the label for the field, loads FavName with all text
                    // selected, and opens the soft keyboard on the focused field.
                    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAVORITE_EDIT);
                    label.setVisibility(View.INVISIBLE);
                    field.setVisibility(View.VISIBLE);
                    field.setText(FavName);
                    field.setSelection(0, field.getText().length());
                    field.setButtonDone();
                    field.setSingleLine();
                    field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // The keyboard's Done action goes to the parent delegate's applyDelete
                            // and is consumed; any other action is reported as unhandled.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                if (adapter.getFavoriteParentUIDelegate() != null)
                                    adapter.getFavoriteParentUIDelegate().applyDelete();
                                return true;
                            }
                            return false;
                        }
                    });
                    field.setFocusable(true);
                    field.setActivated(true);
                    field.setEnabled(true);
                    field.requestFocus();
                    imm.showSoftInput(field, 0);
                } else {
                    // Ending a rename closes the keyboard and shows the label again; the field
                    // text is not copied to FavName here.
                    imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                    field.setVisibility(View.INVISIBLE);
                    label.setVisibility(View.VISIBLE);
                }
                this.isEditing = mode;
            }
        }
    }

    /**
     * Two-step delete: the first call with true arms the trash state, and a second call with true
     * while armed removes the entry at section and row from the adapter and clears all three
     * flags. A call with false disarms it and restores the normal icon and the rename listener.
     */
    private void setDeleting(boolean mode) {
        if (inEditMode) {
            if (mode && this.isDeleting) // do the deletion
            {
                adapter.remove(section, row);
                this.isDeleting = this.isEditing = this.inEditMode = false; //unlock everything
                return;
            } else if (mode)
                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAV_REMOVE_VALUE);

            // Editing is ended before isDeleting is set, because setEditing takes its delete
            // branch once isDeleting is true.
            if (mode) setEditing(false);
            this.isDeleting = mode;

            if (mode) {
                // A French default locale gets the trash_fr drawable; any other language gets the
                // plain trash drawable.
                if (Locale.getDefault().getLanguage().equals("fr"))
                    image.setBackground(getResources().getDrawable(R.drawable.trash_fr));
                else
                    image.setBackground(getResources().getDrawable(R.drawable.trash));

                // While armed, every touch event on the label, not only ACTION_DOWN, calls
                // applyDelete and performClick and is consumed.
                label.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        adapter.getFavoriteParentUIDelegate().applyDelete();
                        label.performClick();
                        return true;
                    }
                });
                if (isEditing) {
                    InputMethodManager imm = (InputMethodManager) ctx
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    // hide keyboard or soft keys if active
                    imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                    field.clearFocus();
                    field.setVisibility(View.INVISIBLE);
                    label.setVisibility(View.VISIBLE);
                    label.setActivated(false);
                    label.setEnabled(false);
                    field.setActivated(false);
                    field.setEnabled(false);
                    this.adapter.getFavoriteParentUIDelegate().cancelEditing();
                }
                // A relayout is needed because onLayout moves the icon to the right of the label
                // in the delete state.
                this.requestLayout();
            } else {
                image.setBackground(getResources().getDrawable(R.drawable.delete));
                // Restores the listener saved by setEditMode, so a label press starts a rename
                // again.
                label.setOnTouchListener(labelEditListener);
                label.setActivated(true);
                label.setEnabled(true);
                field.setActivated(true);
                field.setActivated(true);

                // The relayout puts the icon back at the left edge.
                this.requestLayout();
            }
        }
    }

    /**
     * Resolves this view's own size from the parent's spec and its layout params. An EXACTLY spec
     * keeps the spec size. Otherwise WRAP_CONTENT means 300dp wide or 50dp high, MATCH_PARENT
     * takes the spec size, any other value is used as pixels, and an AT_MOST spec then caps the
     * result. Example: a WRAP_CONTENT width under AT_MOST 250dp gives 250dp, and under UNSPECIFIED
     * gives 300dp.
     */
    private SizeData measureWantedSize(int measureSpecW, int measureSpecH, int wantedWidth, int wantedHeight) {
        int resultW = MeasureSpec.getSize(measureSpecW);
        int resultH = MeasureSpec.getSize(measureSpecH);


        int widthMode = MeasureSpec.getMode(measureSpecW);
        int widthSize = MeasureSpec.getSize(measureSpecW);

        int heightMode = MeasureSpec.getMode(measureSpecH);
        int heightSize = MeasureSpec.getSize(measureSpecH);


        if (widthMode == MeasureSpec.EXACTLY) {
            //resultW holds the size, no need to recalculate
        } else {
            if (wantedWidth == LayoutParams.WRAP_CONTENT) {
                resultW = GlobalFunctions.getDIP(this.getContext(), 300);
            } else if (wantedWidth == LayoutParams.MATCH_PARENT) {
                resultW = widthSize;
            } else {
                resultW = wantedWidth;
            }

            if (widthMode == MeasureSpec.AT_MOST) {
                resultW = (resultW > widthSize) ? widthSize : resultW;
            }
        }


        if (heightMode == MeasureSpec.EXACTLY) {
            //resultH holds the size, no need to recalculate
        } else {
            if (wantedHeight == LayoutParams.WRAP_CONTENT) {
                resultH = GlobalFunctions.getDIP(this.getContext(), 50);
            } else if (wantedHeight == LayoutParams.MATCH_PARENT) {
                resultH = heightSize;
            } else {
                resultH = wantedHeight;
            }
            if (heightMode == MeasureSpec.AT_MOST) {
                resultH = (resultH > heightSize) ? heightSize : resultH;
            }
        }


        return new SizeData(resultW, resultH);
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    /**
     * Also returns false after this row was deleted, since deletion clears inEditMode.
     */
    public boolean getEditMode() {
        return inEditMode;
    }
}
