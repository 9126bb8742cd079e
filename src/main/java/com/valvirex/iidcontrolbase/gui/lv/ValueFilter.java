/*
 * Narrows a list of events in place using Time and Speed filter settings from a settings list,
 * where index 0 holds the Time entry and index 1 the Speed entry. Each entry is a string map with
 * a title, a checked flag, the entered text and lessThan, equals and moreThan flags. Filter walks
 * the checked titles in order. It drops events whose first result (Time) or second result (Speed)
 * fails the chosen comparison.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

public class ValueFilter extends EventFilter{
    @Override
    public void Filter(ArrayList<EventData> events, ArrayList<Pair<Long, HashMap<String, String>>> dt) {
        ArrayList<String> filters = new ArrayList<>();
        filters.clear();
        if(dt==null)
            return;
        // Nothing is filtered when both the Time and Speed entries have empty text. Otherwise any
        // checked entry needs text that Float.parseFloat accepts.
        if (!(dt.get(0).second.get("editText").equalsIgnoreCase("")&&dt.get(1).second.get("editText").equalsIgnoreCase(""))){
            for (int i = 0; i<dt.size(); i++) {
                // Titles are collected in dt order, so Time is applied before Speed when both are
                // checked.
                if(dt.get(i).second.get("checked").equalsIgnoreCase("True")){
                    filters.add(dt.get(i).second.get("title"));
                }
            }
            for(int j=0; j<filters.size();j++){
                // Flag combinations are tested in a fixed order, so lessThan wins over moreThan
                // when both are set without equals. The entered number is multiplied by 1000
                // before comparing, so "2.5" gives 2500.
                if(filters.get(j).equalsIgnoreCase("Time")){
                    // lessThan plus equals keeps values up to and including the threshold: with
                    // text "2", an event at 2000 stays and one at 2001 is removed.
                    if(dt.get(0).second.get("lessThan").equalsIgnoreCase("True")&&dt.get(0).second.get("equals").equalsIgnoreCase("True")){
                        // Walking from the end means removing index l never shifts the elements
                        // still to be checked at lower indices.
                        for (int l =events.size()-1; l>=0;l--){
                            if (events.get(l).getResults().get(0).getValue()>Float.parseFloat(dt.get(0).second.get("editText"))*1000){
                                events.remove(l);
                            }
                        }
                    }
                    else if(dt.get(0).second.get("lessThan").equalsIgnoreCase("True")){
                        for (int l =events.size()-1; l>=0;l--){
                            if (events.get(l).getResults().get(0).getValue()>=Float.parseFloat(dt.get(0).second.get("editText"))*1000){
                                events.remove(l);
                            }
                        }
                    }
                    else if(dt.get(0).second.get("equals").equalsIgnoreCase("True")&&dt.get(0).second.get("moreThan").equalsIgnoreCase("True")){
                        for (int l =events.size()-1; l>=0;l--){
                            if (events.get(l).getResults().get(0).getValue()<Float.parseFloat(dt.get(0).second.get("editText"))*1000){
                                events.remove(l);
                            }
                        }
                    }
                    else if(dt.get(0).second.get("moreThan").equalsIgnoreCase("True")){
                        for (int l =events.size()-1; l>=0;l--){
                            if (events.get(l).getResults().get(0).getValue()<=Float.parseFloat(dt.get(0).second.get("editText"))*1000){
                                events.remove(l);
                            }
                        }
                    }
                    else if(dt.get(0).second.get("equals").equalsIgnoreCase("True")){
                        // Exact-match mode keeps only events whose value equals the scaled number:
                        // text "1.5" keeps only results of 1500.
                        for (int l =events.size()-1; l>=0;l--){
                            if (events.get(l).getResults().get(0).getValue()!=Float.parseFloat(dt.get(0).second.get("editText"))*1000){
                                events.remove(l);
                            }
                        }
                    }
                }
                else if(filters.get(j).equalsIgnoreCase("Speed")){
                    // Speed compares the second result against the entered number without scaling.
                    // Events named "Accel 0-60 mph" or "Accel 0-100 km/h" are never removed by
                    // this filter, whatever their speed.
                    if(dt.get(1).second.get("lessThan").equalsIgnoreCase("True")&&dt.get(1).second.get("equals").equalsIgnoreCase("True")){
                        for (int l =events.size()-1; l>=0;l--){
                            if (events.get(l).getResults().get(1).getValue()>Float.parseFloat(dt.get(1).second.get("editText"))&&!events.get(l).getName().equalsIgnoreCase("Accel 0-60 mph")&&!events.get(l).getName().equalsIgnoreCase("Accel 0-100 km/h")){
                                events.remove(l);
                            }
                        }
                    }
                    else if(dt.get(1).second.get("lessThan").equalsIgnoreCase("True")){
                        for (int l =events.size()-1; l>=0;l--){
                            if(events.get(l).getResults().get(1).getValue()>=Float.parseFloat(dt.get(1).second.get("editText"))&&!events.get(l).getName().equalsIgnoreCase("Accel 0-60 mph")&&!events.get(l).getName().equalsIgnoreCase("Accel 0-100 km/h")){
                                events.remove(l);
                            }
                        }
                    }
                    else if(dt.get(1).second.get("equals").equalsIgnoreCase("True")&&dt.get(1).second.get("moreThan").equalsIgnoreCase("True")){
                        for (int l =events.size()-1; l>=0;l--){
                            if (events.get(l).getResults().get(1).getValue()<Float.parseFloat(dt.get(1).second.get("editText"))&&!events.get(l).getName().equalsIgnoreCase("Accel 0-60 mph")&&!events.get(l).getName().equalsIgnoreCase("Accel 0-100 km/h")){
                                events.remove(l);
                            }
                        }
                    }
                    else if(dt.get(1).second.get("moreThan").equalsIgnoreCase("True")){
                        for (int l =events.size()-1; l>=0;l--){
                            if (events.get(l).getResults().get(1).getValue()<=Float.parseFloat(dt.get(1).second.get("editText"))&&!events.get(l).getName().equalsIgnoreCase("Accel 0-60 mph")&&!events.get(l).getName().equalsIgnoreCase("Accel 0-100 km/h")){
                                events.remove(l);
                            }
                        }
                    }
                    else if(dt.get(1).second.get("equals").equalsIgnoreCase("True")){
                        for (int l =events.size()-1; l>=0;l--){
                            if (events.get(l).getResults().get(1).getValue()!=Float.parseFloat(dt.get(1).second.get("editText"))&&!events.get(l).getName().equalsIgnoreCase("Accel 0-60 mph")&&!events.get(l).getName().equalsIgnoreCase("Accel 0-100 km/h")){
                                events.remove(l);
                            }
                        }
                    }
                }
                else
                    return;
            }
        }
    }
}
