/*
 * Produces synthetic values for plotting from a step counter that both getNextValue methods share;
 * the constructor picks one of three waveforms at random.
 */
package com.valvirex.iidcontrolbase.data;

import java.util.Random;

public class RandomValue {
    private int step;
    private int plotForm;
    private int old;

    public RandomValue() {
        step = 1;
        plotForm = (new Random()).nextInt(3);
    }

    public int getNextValue() {
        step++;
        switch (plotForm) {
            case 0: {
                // Range is 75000 to 125000, because the sine term is cut to an int before the
                // multiply by 1000.
                return (int) (Math.sin(step / 25.0) * 25.0 + 100) * 1000; // Sin
            }
            case 1: {
                // Switches every 100 steps between a rising ramp from 100 to 990100 and a falling
                // ramp from 1000100 to 10100.
                if (((step / 100) & 1) == 1) {  // Ramp
                    return ((step % 100) * 10) * 1000 + 100;
                } else {
                    return (1000 - (step % 100) * 10) * 1000 + 100;
                }
            }
            case 2: {
                if (((int) (step / 25.0) & 1) == 1) {  // Square wave
                    return 10000;
                } else {
                    return 0;
                }
            }
        }
        return (int) (Math.sin(step / 25.0) * 25.0 + 100) * 1000; // Default: use sin();
    }

    public int getNextValue(int max) {
        step++;
        if ((step % 30) == 0) {
            // Draws a new value in 0..max only on every 30th step and returns 0 until the first
            // draw; max must be at least 0 or nextInt throws.
            old = (new Random()).nextInt(max + 1);
        }
        return old;
    }
}
