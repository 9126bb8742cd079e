/*
 * Removes events whose global time falls outside a whole-day date range taken from the map in the
 * first params entry. A missing or blank "calendarFrom" is written back as 01/01/1970, and a
 * missing or blank "calendarTo" is written back as today. Both dates are parsed as dd/MM/yyyy and
 * compared, in seconds, against each event's getGlobalTime.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import androidx.core.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DateFilter extends EventFilter {
    @Override
    public void Filter(ArrayList<EventData> array, ArrayList<Pair<Long, HashMap<String, String>>> params) {
        if (params == null)
            return;

        if (params.get(0).second.get("calendarFrom") == null || params.get(0).second.get("calendarFrom").equalsIgnoreCase(""))
            params.get(0).second.put("calendarFrom", "01/01/1970");

        if (params.get(0).second.get("calendarTo") == null || params.get(0).second.get("calendarTo").equalsIgnoreCase(""))
            params.get(0).second.put("calendarTo", getTodaysDate());

        String startDate = params.get(0).second.get("calendarFrom");
        String endDate = params.get(0).second.get("calendarTo");

        long startDateLong = 0;
        long endDateLong = 0;

        SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yyyy", Locale.CANADA);
        Date date;

        try {
            date = simpleDate.parse(startDate);
            startDateLong = date.getTime();
            date = simpleDate.parse(endDate);
            endDateLong = date.getTime();

            // Adds 86,399,999 ms to move the end bound to the last millisecond of its day, so
            // events on the end day itself are kept.
            endDateLong += (24 * 60 * 60 * 1000) - 1;
        } catch (ParseException e) {
            e.printStackTrace();
            // When either date fails to parse, the list is left unfiltered, though the defaults
            // above may already have been stored in the map.
            return;
        }

        // The loop walks backwards so that remove(i) only shifts elements that have already been
        // checked.
        for (int i = array.size() - 1; i >= 0; i--) {
            // Global time is in seconds, so the millisecond bounds are divided by 1000; integer
            // division truncates, for example 86,399,999 ms to 86,399 s.
            if (array.get(i).getGlobalTime() < startDateLong / 1000 || array.get(i).getGlobalTime() > endDateLong / 1000) {
                array.remove(i);
            }
        }
    }

    private String getTodaysDate() {
        SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yyyy", Locale.CANADA);
        return simpleDate.format(Calendar.getInstance().getTime());
    }
}
