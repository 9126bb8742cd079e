/*
 * Fills a routine's message panel from one MDX message record. setMessage first hides the title,
 * progress bar and main text. It then shows each part again only when the matching section is
 * present: a title id, or a select, message, question or time section. Text ids are turned into
 * strings through the RoutineInfo given to setRoutineInfo, so that call and the three view fields
 * must be in place before setMessage. A time section also resets the delay counters and the
 * progress bar for the timed message.
 */
package com.valvirex.iidcontrolbase.gui.routine;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.mdxprofile.MDXMessageData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXMessageMessageData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXMessageQuestionData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXMessageReturnData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXMessageSelectData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXMessageTextData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXMessageTimeData;

import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import java.util.ArrayList;
import java.util.Locale;

public class RoutineMessageView {

    private MDXMessageData message;
    RoutineInfo routineInfo;

    TextView titleLabel;
    TextView mainText;

    ProgressBar progressBar;

    RoutineJobExecutor routineDelegate;

    boolean confirmEnd;

    /**
     * Elapsed and total delay in milliseconds for a timed message; setMessage copies the total
     * from the time section's duration and resets the elapsed value to zero.
     */
    int currentMilliDelay;
    int maxMilliDelay;

    /**
     * Display strings and their return values for a select message, rebuilt for each select
     * section. Null entries are skipped separately in each list, so the two lists can differ in
     * length, and index i of one need not match index i of the other.
     */
    ArrayList<String> pickerValues = new ArrayList<>();
    ArrayList<String> pickerReturns =  new ArrayList<>();

    public void setMessage(MDXMessageData message)
    {
        this.message = message;


        // Every optional part is hidden first, so nothing from the previous message stays visible
        // when the new message lacks that section.
        titleLabel.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);
        mainText.setVisibility(View.GONE);

        int titleId = message.getTitleId();
        // NA marks a message with no title; the title label then stays hidden.
        if (titleId != IIDToolConsts.NA){
            String title = routineInfo.stringForRef(titleId);
            titleLabel.setText(title);
            titleLabel.setVisibility(View.VISIBLE);
        }
        MDXMessageSelectData selectData = message.getSelectData();
        if (selectData != null)
        {
            // Cleared so that options from an earlier select message don't pile up in the lists.
            pickerValues.clear();
            pickerReturns.clear();
            for (MDXMessageTextData textData : selectData.getTexts())
            {
                int id = textData.getTextId();

                String string = routineInfo.stringForRef(id);
                if (string != null){
                    pickerValues.add(string);
                }
            }

            for (MDXMessageReturnData data : selectData.getReturns())
            {
                String string = data.getValue();
                if (string != null){
                    pickerReturns.add(string);
                }
            }

            int returns = pickerReturns.size();
            int values = pickerValues.size();
        }

        MDXMessageMessageData messageData = message.getMessageData();
        if (messageData != null)
        {
            // create a string from all the text
            String outputString = "";
            for (MDXMessageTextData textData : messageData.getTexts()){
                int id = textData.getTextId();

                String string = routineInfo.stringForRef(id);
                // Unresolved or empty texts are dropped and the rest are joined with a blank line
                // between them; for example, texts "A", "" and "B" give "A", a blank line, then
                // "B".
                if (string != null && string.length()>0){

                    // Only the first kept text is added without the leading blank-line separator.
                    if (outputString.length() > 0){
                        outputString = outputString + String.format(Locale.CANADA,"\n\n%s",string);
                    } else {
                        outputString = outputString + String.format(Locale.CANADA,"%s",string);
                    }
                }
            }
            // The message, question and time sections all write to the same mainText, so when
            // several are present the last one handled wins, in the order message, question, time.
            mainText.setText(outputString);
            mainText.setVisibility(View.VISIBLE);
        }

        MDXMessageQuestionData questionData = message.getQuestionData();
        if (questionData != null)
        {
            // create a string from all the text
            String outputString = "";
            for (MDXMessageTextData textData : questionData.getTexts()){
                int id = textData.getTextId();

                String string = routineInfo.stringForRef(id);
                if (string != null && string.length()>0){

                    if (outputString.length() > 0){
                        outputString = outputString + String.format(Locale.CANADA,"\n\n%s",string);
                    } else {
                        outputString = outputString + String.format(Locale.CANADA,"%s",string);
                    }
                }
            }
            mainText.setText(outputString);
            mainText.setVisibility(View.VISIBLE);

            int count = 0;
            for (MDXMessageReturnData returnData : questionData.getReturns()){
                if (count == 0){
                    String text = returnData.getValue();
                }
                if (count == 1){
                    String text = returnData.getValue();

                }
                count++;
            }
        }

        MDXMessageTimeData timeData = message.getTimeData();
        if (timeData != null){
            confirmEnd = false;
            int duration = timeData.getDuration();
            // Only the value "YES", in any letter case, sets confirmEnd; any other value leaves it
            // false.
            confirmEnd = timeData.getConfirmsEnd().equalsIgnoreCase("YES");

            // create a string from all the text
            String outputString = "";
            for (MDXMessageTextData textData : timeData.getTexts()){
                int id = textData.getTextId();

                String string = routineInfo.stringForRef(id);
                if (string != null && string.length()>0){

                    if (outputString.length() > 0){
                        outputString = outputString + String.format(Locale.CANADA,"\n\n%s",string);
                    } else {
                        outputString = outputString + String.format(Locale.CANADA,"%s",string);
                    }
                }
            }
            mainText.setText(outputString);
            mainText.setVisibility(View.VISIBLE);
            // Progress restarts at zero for each timed message, and the bar is shown only for time
            // sections.
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);

            maxMilliDelay = duration;
            currentMilliDelay = 0;

        }

    }

    public void setRoutineInfo(RoutineInfo info){
        routineInfo = info;
    }

    public void setRoutineDelegate(RoutineJobExecutor executor){
        routineDelegate = executor;
    }

}
