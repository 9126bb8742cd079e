package com.valvirex.iidcontrolbase.data;

import android.view.Gravity;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

/**
 *
 * Class responsible of anything related to the data on the interface.
 *
 */
public class MainInterfaceData
{
    // Data written, held until the next refresh.
    private String tempLine1;
    private String tempLine2;
    private String tempLine3;

    // Data shown on the interface, taken from the temp lines when refresh occurs.
    private String currentLine1;
    private String currentLine2;
    private String currentLine3;
    private String currentLeftLine;
    private String currentRightLine;
    private String currentMiddleLine;

    // Button and textAligment for the ready screen.
    private String buttonString;
    private int textAlignment;

    // Intervals variables.
    // Every time the interface needs to be updated increase this value. When >= currentIntervalLapse then update and set interval = 0.
    private int interval;
    // Once faults are ready, counts ticks until the middle line is cleared.
    private int intervalFaults;
    // Number of ticks to wait, able to customize.
    private int currentIntervalLapse;
    // Ticks since the left and right labels were last written.
    private int intervalLeftLabel;
    private int intervalRightLabel;

    // Just a flag to know whether a refresh of the data can be done.
    private boolean canUpdate;
    private boolean rightLabelOverloaded;
    private boolean doingTask;
    private int ignitionValue;
    private float voltageValue;

    /**
     * Constructor, just initialize values.
     */
    public MainInterfaceData()
    {
        currentLine1 = currentLine2 = currentLine3 = "";
        tempLine1 = tempLine2 = tempLine3 = "";
        currentLeftLine = currentRightLine = currentMiddleLine = "";
        // Must match the not-connected text in setConnectedText, so the first screen looks like a
        // disconnect.
        buttonString = String.format("%s - Not Connected", GlobalFunctions.customSettings.TOOLNAME());
        textAlignment = Gravity.CENTER;
        interval = intervalFaults = intervalLeftLabel = intervalRightLabel = 0;
        // Lapse is counted in calls to updateTimedData, not in time units.
        currentIntervalLapse = 250;
        canUpdate = true;
        rightLabelOverloaded = false;
        doingTask = false;
    }

    //////////// PROPERTIES //////////////////
    public String getCurrentLine1()
    {
        return currentLine1;
    }

    public void setCurrentLine1(String currentLine1)
    {
        this.currentLine1 = currentLine1;
    }

    public String getCurrentLine2()
    {
        return currentLine2;
    }

    public void setCurrentLine2(String currentLine2)
    {
        this.currentLine2 = currentLine2;
    }

    public String getCurrentLine3()
    {
        return currentLine3;
    }

    public void setCurrentLine3(String currentLine3)
    {
        this.currentLine3 = currentLine3;
    }

    public String getCurrentLeftLine()
    {
        return currentLeftLine;
    }

    public void setCurrentLeftLine(String currentLeftLine)
    {
        this.currentLeftLine = currentLeftLine;
    }

    public String getCurrentRightLine()
    {
        return currentRightLine;
    }

    public void setCurrentRightLine(String currentRightLine)
    {
        this.currentRightLine = currentRightLine;
    }

    public String getCurrentMiddleLine()
    {
        return currentMiddleLine;
    }

    public void setCurrentMiddleLine(String currentMiddleLine)
    {
        this.currentMiddleLine = currentMiddleLine;
    }

    public String getButtonString()
    {
        return buttonString;
    }

    public void setButtonString(String buttonString)
    {
        this.buttonString = buttonString;
    }

    public int getTextAlignment()
    {
        return textAlignment;
    }

    public void setTextAlignment(int textAlignment)
    {
        this.textAlignment = textAlignment;
    }

    public int getInterval()
    {
        return interval;
    }

    public void setInterval(int interval)
    {
        this.interval = interval;
    }

    public int getIntervalFaults()
    {
        return intervalFaults;
    }

    public void setIntervalFaults(int intervalFaults)
    {
        this.intervalFaults = intervalFaults;
    }

    public int getIntervalLeftLabel()
    {
        return intervalLeftLabel;
    }

    public void setIntervalLeftLabel(int intervalLeftLabel)
    {
        this.intervalLeftLabel = intervalLeftLabel;
    }

    public int getIntervalRightLabel()
    {
        return intervalRightLabel;
    }

    public void setIntervalRightLabel(int intervalRightLabel)
    {
        this.intervalRightLabel = intervalRightLabel;
    }

    public int getCurrentIntervalLapse()
    {
        return currentIntervalLapse;
    }

    public void setCurrentIntervalLapse(int currentIntervalLapse)
    {
        this.currentIntervalLapse = currentIntervalLapse;
    }

    public boolean isRightLabelOverloaded()
    {
        return rightLabelOverloaded;
    }

    public void setRightLabelOverloaded(boolean rightLabelOverloaded)
    {
        this.rightLabelOverloaded = rightLabelOverloaded;
    }

    public int getIgnitionValue()
    {
        return ignitionValue;
    }

    public void setIgnitionValue(int ignitionValue)
    {
        this.ignitionValue = ignitionValue;
    }

    public float getVoltageValue()
    {
        return voltageValue;
    }

    public void setVoltageValue(float voltageValue)
    {
        this.voltageValue = voltageValue;
    }

    public boolean isDoingTask()
    {
        return doingTask;
    }

    public void setDoingTask(boolean doingTask)
    {
        this.doingTask = doingTask;
        // Both the staged and the shown lines are wiped on every call, whether the task starts or
        // ends.
        tempLine1 = tempLine2 = tempLine3 = "";
        currentLine1 = currentLine2 = currentLine3 = "";
    }

    ///////////////////////////////////////////

    ////////////////// METHODS ////////////////
    public void setConnectedText(boolean connected)
    {
        if (connected)
        {
            buttonString = String.format("%s - Connected", GlobalFunctions.customSettings.TOOLNAME());
            textAlignment = Gravity.START;
        }
        else
        {
            buttonString = String.format("%s - Not Connected", GlobalFunctions.customSettings.TOOLNAME());
            textAlignment = Gravity.CENTER;
        }
    }

    public void setDisconnectText()
    {
        // Label timers are not reset here; they keep counting toward expiry.
        currentLeftLine = "";
        currentRightLine = "";
    }

    public void setScanText(boolean scanning)
    {
        if (!scanning)
            buttonString = "";

        // Only the shown lines are cleared. The staged lines are kept and come back on the next
        // apply; resetting interval delays that by a full lapse.
        currentLine1 = currentLine2 = currentLine3 = "";
        interval = 0;
    }

    /**
     * Responsible of writing to the interface.
     * @param s text to write
     * @param length number of characters of s to keep
     * @param parameter target line, 1 to 5
     * @param toDebug whether lines 1 to 3 are also appended to the debug log
     */
    public void writeLine(String s, int length, int parameter, boolean toDebug)
    {
        // Write normal case (no formating).
        switch (parameter)
        {
            // Top line.
            case 1:
            {
                if(length == 0)
                    tempLine1 = "";
                else
                    tempLine1 = s.substring(0,length);

                if (toDebug)
                    BluetoothControlModel.getSharedInstance().appendDebugLog(tempLine1);
            }
            break;

            // Middle line.
            case 2:
            {
               if(length == 0)
                    tempLine2 = "";
                else
                    tempLine2 = s.substring(0,length);

                if (toDebug)
                    BluetoothControlModel.getSharedInstance().appendDebugLog(tempLine2);
            }
            break;

            // Bottom line.
            case 3:
            {
               if(length == 0)
                    tempLine3 = "";
                else
                    tempLine3 = s.substring(0,length);

                if (toDebug)
                    BluetoothControlModel.getSharedInstance().appendDebugLog(tempLine3);
            }
            break;

            // Special. Left Label.
            case 4:
            {
               // Labels are written straight to what is shown, with no staging.
               if(length == 0)
                    currentLeftLine = "";
                else
                    currentLeftLine = s.substring(0,length);

                // Restarts this label's expiry timer, so it lasts a full lapse from this write.
                intervalLeftLabel = 0;
            }
            break;

            // Special. Right Label.
            case 5:
            {
                if(length == 0)
                    currentRightLine = "";
                else
                    currentRightLine = s.substring(0,length);

                intervalRightLabel = 0;
            }
            break;
        }
    }

    /**
     * Clear the labels on the interface and set properties.
     */
    public void clearDisplay()
    {
        currentLine1 = currentLine2 = currentLine3 = "";
        tempLine1 = tempLine2 = tempLine3 = "";
        canUpdate = true;
    }

    /**
     * Method to save changes and display them on the UI.
     */
    public void refreshDisplay()
    {
        canUpdate = true;
    }

    /**
     * Method to update the timed data periodically using a flag canUpdate.
     */
    public void updateTimedData()
    {
        interval++;
        intervalLeftLabel++;
        intervalRightLabel++;

        // One value is read per tick, so all checks in this tick use the same lapse even if
        // setCurrentIntervalLapse is called meanwhile.
        int intervaltemp = currentIntervalLapse;

        // Strictly greater, so a label lasts one tick longer than the lapse. With a lapse of 250
        // it is cleared on tick 251 after its last write.
        if(intervalRightLabel > intervaltemp)
        {
            currentRightLine = "";
            intervalRightLabel = 0;
        }

        if(intervalLeftLabel > intervaltemp)
        {
            currentLeftLine = "";
            intervalLeftLabel = 0;
        }

        // A running task blocks only this timed refresh; refreshDisplay and clearDisplay still set
        // canUpdate, so staged lines are applied on the next tick even while doingTask is true.
        if (!doingTask && interval >= intervaltemp)
        {
            // When connected, the staged lines are blanked before the copy below, so lines not
            // rewritten within the lapse disappear. When disconnected, the old staged text is
            // copied again and stays on screen.
            if(BluetoothControlModel.getSharedInstance().isConnected())
            {
                tempLine1 = "";
                tempLine2 = "";
                tempLine3 = "";
            }

            canUpdate = true;
        }

        // intervalFaults only counts up to the lapse and is never reset in this class. The middle
        // line is cleared once, on the tick it reaches the lapse, and not again until
        // setIntervalFaults lowers it.
        if(CarDataModel.getSharedInstance().isFaultReady())
        {
            if (intervalFaults < intervaltemp)
            {
                intervalFaults++;

                if (intervalFaults >= intervaltemp)
                {
                    currentMiddleLine = "";
                }
            }
        }

        // Apply changes.
        if(canUpdate)
        {
            interval = 0; // Restart.
            currentLine1 = tempLine1;
            currentLine2 = tempLine2;
            currentLine3 = tempLine3;
            canUpdate = false;
        }
    }

    ///////////////////////////////////////////////////
}
