/*
 * Builds the map-cache settings panel and keeps a running tally of megabytes shown in four labels.
 * setVertical rebuilds everything for the chosen orientation. It makes a settings layout with the
 * tally labels, coloured swatches, a download button and a clear-cache button, plus a detached
 * download layout with two progress bars. switchLayout then swaps which of the two is attached.
 * The add/remove methods keep newSavedMBValue equal to current plus to-add minus to-delete and
 * refresh the labels after each change, while the download button's listener comes from
 * setOnClickListener and survives rebuilds.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.io.File;

public class MapSettingsView extends LinearLayout {

	/**
	 * currentMode holds one of these two; switchLayout flips between them and every rebuild resets
	 * it to MODE_SETTING.
	 */
	private final int MODE_SETTING = 0;
	private final int MODE_DOWNLOAD = 1;
		
	/**
	 * The settings layout is detached from this view while the download layout is shown, but the
	 * field keeps it so switchLayout can re-add it.
	 */
	private LinearLayout layout;
	private LinearLayout downloadLayout;
	private Context ctx;
	/**
	 * Kept here so each rebuild in createSubLayout1 wires it to the freshly created download
	 * button.
	 */
	private View.OnClickListener onClickListener;
	
	private int currentMode;	
	
	/**
	 * Stays equal to currentSavedMBValue + toAddMBValue - toDeleteMBValue, because every mutator
	 * changes it together with exactly one of the others and resetMBValues zeroes all four.
	 */
	private double newSavedMBValue;
	private double toAddMBValue;
	private double currentSavedMBValue;
	private double toDeleteMBValue;
	
	private TextView currentSavedTextView;
	private TextView toAddTextView;
	private TextView toDeleteTextView;
	private TextView newSavedTextView;
	
	private ProgressBar currentFileProgressBar;
	private ProgressBar totalProgressBar;
	
	private ImageView toAddImage;
	private ImageView currentSavedImage;
	private ImageView toDeleteImage;
	
	private TextView currentFileTextView;
	private TextView totalTextView;	
	
	private LinearLayout subLayout1;
	private Button downloadButton;
	private Button clearCacheButton;
	
	/**
	 * ctx must be stored before setVertical, because every builder method uses it.
	 */
	public MapSettingsView(Context context, boolean isVertical) {
		super(context);
		
		ctx = context;
		setOrientation(LinearLayout.VERTICAL);
		
        // Returning true consumes touches that reach the panel itself, so taps on its empty areas
        // stop here instead of passing to views behind it.
        setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
		
		setVertical(isVertical);
	}
	
	/**
	 * Discards all child views and builds new ones, which also zeroes the MB tally and progress
	 * and returns to the settings layout; callers must re-add their values afterwards.
	 */
	public void setVertical(boolean isVertical) {
	    
	    removeAllViews();
	    
	    if (isVertical) {
	        initVertical();
	    }
	    else {
	        initHorizontal();
	    }
	}
	
	/*
	 *  init vertical
	 */
	private void initVertical() {

	    // Zeroes the tally before createLabels, so the new labels start at 0.00 MB.
	    resetMBValues();
        currentMode = MODE_SETTING;
        
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        // Built now but not attached; switchLayout attaches it in place of layout.
        downloadLayout = GlobalFunctions.createVerticalLayout(ctx);
        downloadLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        // create base layout
        createSubLayout1(1);
        
        // init labels
        subLayout1.removeAllViews();
        // Must run before the params below, which replace the width-based weights from createLabel
        // with height-based ones for this vertical column.
        createLabels();

        // The seven rows weigh 1 and each button 1.5, total 10, so each button gets 15% of the
        // height and every other row 10%.
        currentSavedTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        toAddTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        toDeleteTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        newSavedTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        downloadButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.5f));
        clearCacheButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.5f));
        
        // One params object serves all three swatches: 35dp wide, row height less 10dp top and
        // bottom, with a 15dp left margin.
        LayoutParams imageParams = new LayoutParams(GlobalFunctions.getDIP(ctx, 35), ViewGroup.LayoutParams.MATCH_PARENT);
        imageParams.setMargins(GlobalFunctions.getDIP(ctx, 15), GlobalFunctions.getDIP(ctx, 10), 0, GlobalFunctions.getDIP(ctx, 10));
        
        currentSavedImage.setLayoutParams(imageParams);
        toAddImage.setLayoutParams(imageParams);
        toDeleteImage.setLayoutParams(imageParams);
           
        //create sub-sub-layouts for image and label
        LinearLayout subLayout2 = GlobalFunctions.createHorizontalLayout(ctx);
        // Equal fillers on both sides center the swatch horizontally in its row.
        subLayout2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        subLayout2.addView(createFiller());
        subLayout2.addView(currentSavedImage);
        subLayout2.addView(createFiller());
        
        LinearLayout subLayout3 = GlobalFunctions.createHorizontalLayout(ctx);
        subLayout3.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        subLayout3.addView(createFiller());
        subLayout3.addView(toAddImage);
        subLayout3.addView(createFiller());
        
        LinearLayout subLayout4 = GlobalFunctions.createHorizontalLayout(ctx);
        subLayout4.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        subLayout4.addView(createFiller());
        subLayout4.addView(toDeleteImage);
        subLayout4.addView(createFiller());
        
        // create labels for download layout
        
        this.currentFileTextView = createLabel("Current File", 20, 1);
        // Labels weigh 1 and each bar 0.25, total 2.5, so each bar gets a tenth of the column
        // height minus its 15dp vertical margins.
        this.currentFileTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        
        // The horizontal style gives a determinate bar, moved only by adjustProgress against
        // ProgressBar's default maximum of 100.
        this.currentFileProgressBar = new ProgressBar(this.ctx, null, android.R.attr.progressBarStyleHorizontal);
        this.currentFileProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_style));
        LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.25f);
        params1.setMargins(GlobalFunctions.getDIP(ctx, 50), GlobalFunctions.getDIP(ctx, 15), GlobalFunctions.getDIP(ctx, 50), GlobalFunctions.getDIP(ctx, 15));
        this.currentFileProgressBar.setLayoutParams(params1);
        
        this.totalTextView = createLabel("Total", 20, 1);
        this.totalTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        
        this.totalProgressBar = new ProgressBar(this.ctx, null, android.R.attr.progressBarStyleHorizontal);
        this.totalProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_style));
        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.25f);
        params2.setMargins(GlobalFunctions.getDIP(ctx, 50), GlobalFunctions.getDIP(ctx, 15), GlobalFunctions.getDIP(ctx, 50), GlobalFunctions.getDIP(ctx, 15));
        this.totalProgressBar.setLayoutParams(params2);
        // add views
        layout.addView(subLayout2);
        layout.addView(currentSavedTextView);
        layout.addView(subLayout3);
        layout.addView(toAddTextView);
        layout.addView(subLayout4);
        layout.addView(toDeleteTextView);
        layout.addView(newSavedTextView);
        // Both buttons were put into subLayout1 by createSubLayout1; adding them here works only
        // because subLayout1.removeAllViews() detached them, since Android refuses a view that
        // already has a parent.
        layout.addView(downloadButton);
        layout.addView(clearCacheButton);
        
        downloadLayout.addView(currentFileTextView);
        downloadLayout.addView(currentFileProgressBar);
        downloadLayout.addView(totalTextView);
        downloadLayout.addView(totalProgressBar);

        // Only the settings layout is attached; downloadLayout waits for switchLayout.
        addView(layout);
	}
	
	/**
	 * Zero width with weight 1, so fillers in one row split its leftover width equally.
	 */
	private View createFiller() {
	    View filler = new View(ctx);
	    filler.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	    return filler;
	}
	
	/*
	 * init horizontal
	 */
	private void initHorizontal() {
	    
	    resetMBValues();
	    currentMode = MODE_SETTING;
	    
	    LinearLayout subLayout5 = GlobalFunctions.createHorizontalLayout(ctx);
        
        downloadLayout = GlobalFunctions.createVerticalLayout(ctx);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        downloadLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        subLayout5.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));     
        
        // create base layout
        createSubLayout1(2);
        
        // init labels
        createLabels();

        // Row weights are 1 per filler, 1.5 per swatch and 7.5 per label, total 36.5, so each
        // label takes about 20.5% of the width.
        subLayout5.addView(createFiller());
        subLayout5.addView(currentSavedImage);
        subLayout5.addView(currentSavedTextView);
        subLayout5.addView(toAddImage);
        subLayout5.addView(toAddTextView);
        subLayout5.addView(toDeleteImage);
        subLayout5.addView(toDeleteTextView);
        subLayout5.addView(newSavedTextView);
        subLayout5.addView(createFiller());

        View space1 = new View(ctx);
        // Download column weights sum to 12 (3+3+1+3+1+1); the larger top space pushes the labels
        // and bars below the middle.
        space1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 3));
        
        View space2 = new View(ctx);
        space2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        
        currentFileTextView = createLabel(getResources().getString(R.string.current_file_string), 20, 1);
        currentFileTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 3));
        
        currentFileProgressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        currentFileProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_style));
        LayoutParams pbParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        pbParams.setMargins(GlobalFunctions.getDIP(ctx, 100), GlobalFunctions.getDIP(ctx, 15), GlobalFunctions.getDIP(ctx, 100), GlobalFunctions.getDIP(ctx, 15));
        currentFileProgressBar.setLayoutParams(pbParams);
        
        totalTextView = createLabel(getResources().getString(R.string.total_string), 20, 1);
        totalTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 3));

        totalProgressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        totalProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_style));
        LayoutParams totalpbParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        totalpbParams.setMargins(GlobalFunctions.getDIP(ctx, 100), GlobalFunctions.getDIP(ctx, 15), GlobalFunctions.getDIP(ctx, 100), GlobalFunctions.getDIP(ctx, 15));
        totalProgressBar.setLayoutParams(totalpbParams);
        
        downloadLayout.addView(space1);
        downloadLayout.addView(currentFileTextView);
        downloadLayout.addView(currentFileProgressBar);
        downloadLayout.addView(totalTextView);
        downloadLayout.addView(totalProgressBar);
        downloadLayout.addView(space2);

        // subLayout1 was created with weight 2 against 1 for subLayout5, so the button row takes
        // two thirds of the height.
        layout.addView(subLayout1);
        layout.addView(subLayout5);
        
        addView(layout);
	    
	}
	
	/*
	 * labels
	 */

    private void createLabels() {
        // All four must exist before updateLabels writes their text; width 0 with weight 7.5 suits
        // the horizontal row, and initVertical overrides it.
        this.toAddTextView = createLabel("", 18, 7.5f);
        this.currentSavedTextView = createLabel("", 18, 7.5f);
        this.newSavedTextView = createLabel("", 18, 7.5f);
        this.toDeleteTextView = createLabel("", 18, 7.5f);
        updateLabels();
        
        // init images
        this.toAddImage = createImage(0xffffff00, 1.5f);
        // Swatches are image views with no image, only a solid opaque background colour.
        this.currentSavedImage = createImage(0xff00ff00, 1.5f);
        this.toDeleteImage = createImage(0xffff0000, 1.5f);
    }
	
	/**
	 * Creates a fresh root layout and the button row, with p as the row's height weight (1
	 * vertical, 2 horizontal). The three weight-1 spacers share the width left by the two
	 * wrap-content buttons, centering them with equal gaps.
	 */
	private void createSubLayout1(int p) {
        
        this.layout = new LinearLayout(ctx);
        this.layout.setOrientation(LinearLayout.VERTICAL);
        this.layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      
        // create base layout
        subLayout1 = GlobalFunctions.createHorizontalLayout(ctx);
        subLayout1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, p));
              
        // add download button
        View space1 = new View(ctx);
        space1.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        
        downloadButton = new Button(ctx);
        downloadButton.setText(getResources().getString(R.string.start_download_string));
        downloadButton.setTextSize(25);
        downloadButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        downloadButton.setBackgroundColor(GlobalFunctions.colorForBackground());
        downloadButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Takes whatever listener setOnClickListener stored last; before any call it is null and
        // the button does nothing.
        downloadButton.setOnClickListener(onClickListener);
        
        View space2 = new View(ctx);
        space2.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        
        clearCacheButton = new Button(ctx);
        clearCacheButton.setText(getResources().getString(R.string.clear_cache_string));
        clearCacheButton.setTextSize(25);
        clearCacheButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        clearCacheButton.setBackgroundColor(GlobalFunctions.colorForBackground());
        clearCacheButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Deletion runs synchronously inside the click handler.
        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                clearCache();
            }
        });
        
        View space3 = new View(ctx);
        space3.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        
        subLayout1.addView(space1);
        subLayout1.addView(downloadButton);        
        subLayout1.addView(space2);
        subLayout1.addView(clearCacheButton);
        subLayout1.addView(space3);		
	}
	
	/*
	 *  add MB values 
	 */
	public void addToAddMBValue(double mbValue){
		// Example: with current 10, addToAddMBValue(4) then addToDeleteMBValue(3) leaves to-add 4,
		// to-delete 3 and new saved 11.
		this.toAddMBValue += mbValue;
		this.newSavedMBValue += mbValue;
		updateLabels();
	}
	
	public void addToDeleteMBValue(double mbValue){
		this.toDeleteMBValue += mbValue;
		this.newSavedMBValue -= mbValue;
		updateLabels();
	}
	/**
	 * There is no lower bound; removing more than was added leaves a negative total, which
	 * updateLabels shows as 0.00.
	 */
	public void removeToAddMBValue(double mbValue){
		this.toAddMBValue -= mbValue;
		this.newSavedMBValue -= mbValue;
		updateLabels();
	}
	
	public void removeToDeleteMBValue(double mbValue){
		this.toDeleteMBValue -= mbValue;
		this.newSavedMBValue += mbValue;
		updateLabels();
	}
	
	public void addCurrentSavedValue(double mbValue){
		this.currentSavedMBValue += mbValue;
		this.newSavedMBValue += mbValue;
		updateLabels();
	}
	
	public void removeCurrentSavedValue(double mbValue){
		this.currentSavedMBValue -= mbValue;
		this.newSavedMBValue -= mbValue;
		updateLabels();
	}
	
	/**
	 * Labels are not refreshed here and keep old numbers until the next add or remove; the rebuild
	 * paths call createLabels afterwards, which refreshes them.
	 */
	public void resetMBValues(){
		this.toAddMBValue = 0;
		this.currentSavedMBValue = 0;
		this.newSavedMBValue = 0;
		this.toDeleteMBValue = 0;
	}
	
	private void updateLabels(){
	    
		// Negatives are clamped only for display: current 3 with 5 to delete stores new saved -2
		// and shows "new Saved: 0.00 MB".
		this.updateLabel(newSavedTextView, "new Saved: ", newSavedMBValue < 0 ? 0 : newSavedMBValue);
		this.updateLabel(toAddTextView, "To add: ", toAddMBValue < 0 ? 0 : toAddMBValue);
		this.updateLabel(currentSavedTextView, "Current: ", currentSavedMBValue < 0 ? 0 : currentSavedMBValue);
		this.updateLabel(toDeleteTextView, "To delete: ", toDeleteMBValue < 0 ? 0 : toDeleteMBValue);
	}
	
	private void updateLabel(TextView toUpdate, String foreString, double mbValue){		
		// String.format uses the default locale, so the separator may be a comma; 3.5 with "To
		// add: " gives "To add: 3.50 MB".
		toUpdate.setText(String.format("%s%.2f MB", foreString, mbValue));
	}
	
	private TextView createLabel(String text, int textSize, float weight){
        
		TextView toAddView = GlobalFunctions.createLabel(ctx, textSize, Gravity.CENTER, text);
		// Dropping font padding lets the text fit the short weighted rows.
		toAddView.setIncludeFontPadding(false);
		toAddView.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, weight));
		
		return toAddView;
	}
	
	private ImageView createImage(int color, float weight){
		
		ImageView image = new ImageView(ctx);
		// Zero width with a weight makes the width a share of a horizontal row, inset 5dp top and
		// bottom; initVertical replaces these params.
		LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, weight);
        params.setMargins(0, GlobalFunctions.getDIP(ctx, 5), 0, GlobalFunctions.getDIP(ctx, 5));
		
        image.setLayoutParams(params);
        image.setBackgroundColor(color);
		
		return image;
	}
	
	public void switchLayout() {
		// Cycles 0, 1, 0: from MODE_SETTING the first call shows the download layout and the next
		// returns to settings. Detached layouts keep their contents.
		currentMode++;
		if (currentMode >= 2) {
			currentMode = MODE_SETTING;
		}
		
		removeAllViews();
		
		switch (currentMode) {
		case MODE_SETTING:
			addView(layout);
			break;
		case MODE_DOWNLOAD:
			addView(downloadLayout);
			break;
		}
	}
	
	/**
	 * ProgressBar clamps values to the range 0 to its maximum, which is 100 by default.
	 */
	public void adjustProgress(int currentFile, int overall) {
		currentFileProgressBar.setProgress(currentFile);
		totalProgressBar.setProgress(overall);
	}
	
	public void adjustProgress(int currentFile) {
		currentFileProgressBar.setProgress(currentFile);
	}
	
	private void clearCache() {
	    File fd;
	    
	    // Deletes the subfolders named 0 to 17, with all their contents, inside the directory from
	    // a new map ExtraFileData; other names are left alone.
	    for (int i = 0; i < 18; i++) {
	        fd = new File(String.format("%s/%s", new ExtraFileData("", "Map",0).getFile().getAbsolutePath(), String.format("%d", i)));
	        deleteRecursive(fd);
	    }
	}

	/**
	 * Stores the listener for the download button made by the next rebuild. The current download
	 * button also receives it, but only if the buttons already exist.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// super.setOnClickListener is not called, so l reacts only to the download button, not to
		// taps on this panel.
		onClickListener = l;
		if (downloadButton != null) {
		    downloadButton.setOnClickListener(l);
		}
	}
	
	/**
	 * Works depth-first because File.delete cannot remove a non-empty directory; delete's result
	 * is ignored, so failures are not reported.
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        // listFiles() returns null if the directory cannot be read
	        File[] children = fileOrDirectory.listFiles();
	        if (children != null) {
	            for (File child : children) {
	                deleteRecursive(child);
	            }
	        }
	    }

	    fileOrDirectory.delete();
	}
}
