/*
 * Describes one SMS row: name is its title, input() supplies choices or null, and output() turns a
 * choice into message text. createDefaultInput lists minValue to maxValue in steps of interval, so
 * interval must be positive.
 */
package com.valvirex.iidcontrolbase.sms;

import java.util.ArrayList;

public abstract class SMSCommand {

    String name;

    int minValue, maxValue, interval;
    public abstract ArrayList<String> input();
    public abstract String output(String inputs);

    protected ArrayList<String> createDefaultInput() {

        ArrayList<String> input = new ArrayList<>();

        for(int index = minValue; index <= maxValue; index += interval) {

            input.add(String.valueOf(index));

        }

        return input;

    }
}
