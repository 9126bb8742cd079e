/*
 * Shows a calendar capped at the current time and records the picked day as text in the first map
 * of the shared item list, under "calendarFrom" or "calendarTo" depending on isFrom. setIsFrom and
 * setmItemArray must be called before the view is built, because onCreateView writes to
 * mItemArray.get(0) straight away, so the list must hold at least one pair. Each date change
 * overwrites that key. OK keeps the stored text and returns to the caller. Cancel blanks the key
 * and then returns.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.LinearLayout;

import androidx.core.util.Pair;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CalendarFragment extends BaseFragment {
    /**
     * Chooses which of the two map keys every handler in this fragment writes.
     */
    private boolean isFrom;
    /**
     * The caller owns this list and reads the result back from it. Only the map of the first pair
     * is ever touched.
     */
    private ArrayList<Pair<Long, HashMap<String, String>>> mItemArray;
    private String calendarStringTo = "";
    private String calendarStringFrom = "";

    public void setIsFrom(boolean isFrom) {
        this.isFrom = isFrom;
    }

    public void setmItemArray(ArrayList<Pair<Long, HashMap<String, String>>> mItemArray) {
        this.mItemArray = mItemArray;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setBaseActivity((BaseActivity) getActivity());
        CalendarView calendarView = new CalendarView(getBaseActivity());

        //For the current time in milliseconds

        calendarView.setMaxDate(System.currentTimeMillis());

        // getDate() on a fresh CalendarView is the current time, so both strings start as today in
        // dd/MM/yyyy form, with day and month zero-padded.
        Date To = new Date(calendarView.getDate());
        Date From = new Date(calendarView.getDate());
        SimpleDateFormat myformat = new SimpleDateFormat("dd/MM/yyyy", Locale.CANADA);
        calendarStringFrom = myformat.format(From);
        calendarStringTo = myformat.format(To);

        // Today is stored before any user input, so pressing OK without touching the calendar
        // still leaves a date under the chosen key.
        if (isFrom) {
            mItemArray.get(0).second.put("calendarFrom", calendarStringFrom);
        } else {
            mItemArray.get(0).second.put("calendarTo", calendarStringTo);
        }

        Button okButton = new Button(getBaseActivity());
        okButton.setText(R.string.ok_string);
        okButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
        okButton.setTextColor(Color.WHITE);
        okButton.setVisibility(View.VISIBLE);
        okButton.setTextSize(20);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateSortFragment dateSortFragment = new DateSortFragment();

                // OK writes nothing itself, because the listener or the default has already stored
                // the date. It only switches back to the caller.
                onBackPressed();
                dateSortFragment.setIsFrom(isFrom);

            }
        });
        Button cancelButton = new Button(getBaseActivity());
        cancelButton.setText(R.string.cancel_string);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        cancelButton.setBackground(null);
        cancelButton.setTextSize(20);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stores an empty string rather than removing the key, so the caller still
                // finds the key but with no date.
                if (isFrom) {
                    mItemArray.get(0).second.put("calendarFrom", "");
                } else {
                    mItemArray.get(0).second.put("calendarTo", "");
                }
                DateSortFragment dateSortFragment = new DateSortFragment();
                dateSortFragment.setIsFrom(isFrom);

                onBackPressed();
            }
        });
        LinearLayout contentArea = GlobalFunctions.createVerticalLayout(getBaseActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentArea.setLayoutParams(params);

        /*Adding button which will receive user choice */

        LinearLayout buttonsView = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        buttonsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 65)));
        buttonsView.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());

        // Cancel and OK each get width 0 and weight 1, so they split the 65dip row in half, with
        // Cancel on the left.
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getBaseActivity(), 65), 1f);
        buttonsView.addView(cancelButton, cancelParams);

        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getBaseActivity(), 65), 1f);
        buttonsView.addView(okButton, okParams);

        // Height 0 with weight 1 lets the calendar take all the height left above the fixed 65dip
        // button row.
        contentArea.addView(calendarView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        contentArea.addView(buttonsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 65)));

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int day) {
                // month arrives zero-based, so month+1 is written. Indexes below 9 get a leading
                // zero, so the month always has two digits, but the day is not padded. For
                // example, day 5 with month index 2 gives "5/03/" followed by the year, while
                // month index 10 gives "5/11/".
                if (isFrom) {
                    if (month < (9)) {
                        calendarStringFrom = (day + "/0" + (month + 1) + "/" + year);
                    } else {
                        calendarStringFrom = (day + "/" + (month + 1) + "/" + year);

                    }
                    mItemArray.get(0).second.put("calendarFrom", calendarStringFrom);
                } else {
                    if (month < (9)) {
                        calendarStringTo = (day + "/0" + (month + 1) + "/" + year);
                    } else {
                        calendarStringTo = (day + "/" + (month + 1) + "/" + year);

                    }
                    mItemArray.get(0).second.put("calendarTo", calendarStringTo);
                }

            }
        });




        return finalizeFragment(contentArea);
    }

    /**
     * Both buttons end here. The caller fragment is brought back with a RIGHT destination and BACK
     * direction, and IGNORE is returned to the framework.
     */
    @Override
    public BaseBackAction onBackPressed() {
        BaseFragment prev = getCaller();
        getBaseActivity().switchFragment(prev, BaseDestination.RIGHT, BaseDirection.BACK);
        return BaseBackAction.IGNORE;
    }


}
