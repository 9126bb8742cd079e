/*
 * Answers tool queries without hardware. Init loads question/answer pairs from a tool-specific XML
 * file and from demoCommun.xml into messageBank, then starts a 50 ms Handler loop. answerQuery
 * looks up each outgoing query, queues the matching answers with absolute due times, and may
 * switch mode or add and remove RandomValue generators. Each tick, the runnable passes due answers
 * to GapProtocolModel.interpretBytes and writes random numbers into CarDataModel's selected live
 * values. All state is static, so Init must run before answerQuery, and a later Init replaces the
 * bank and queue and restarts the loop.
 */
package com.valvirex.iidcontrolbase.ble;

import android.os.Handler;

import com.valvirex.iidcontrolbase.data.DemoAnswerData;
import com.valvirex.iidcontrolbase.data.DemoMessageData;
import com.valvirex.iidcontrolbase.data.GapMessageData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.RandomValue;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.xml.DemoXMLParser;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

public class DemoMessageHandler {
    /**
     * mode becomes TASK_MODE on a type-8, subtype-0x12 question whose byte 7 is 0. It returns to
     * NO_MODE when a 0x1F/0x05 or 0x22/0x12 answer is delivered.
     */
    private static final int NO_MODE = 0;
    private static final int TASK_MODE = 1;

    /**
     * answerQuery uses the first entry whose question equals the command, so when entries share a
     * question, the earlier one wins.
     */
    private static ArrayList<DemoMessageData> messageBank;
    /**
     * Answers waiting to be delivered, kept in the order they were added. The runnable stops at
     * the first entry not yet due, so an entry with an earlier time still waits if it sits behind
     * one that is due later.
     */
    private static ArrayList<DemoAnswerData> answerDataQueue;

    private static Handler handler;
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            long timeInMillis = Calendar.getInstance().getTimeInMillis();
            // preInterpretAnswer removes each delivered entry, so a is stepped back to read the
            // next entry at the same index. While canContinue is false, nothing is removed and
            // every due entry is skipped but kept.
            if(answerDataQueue.size() > 0) {
                for(int a = 0; a < answerDataQueue.size(); a++) {
                    if(answerDataQueue.get(a).getTime() > timeInMillis)
                        break;

                    ByteBuffer returnBuffer = answerDataQueue.get(a).getAnswer().getMessageBuffer();
                    // The size passed on is the buffer length minus the GAP header size.
                    if(preInterpretAnswer(returnBuffer, returnBuffer.array().length - IIDToolConsts.GAP_PROTOCOL_HEADER_SIZE, timeInMillis, answerDataQueue.get(a))) {
                        a--;
                    }
                }
            }

            // The live value at index a takes its numbers from the RandomValue at the same index.
            // Live values beyond the end of randomValues are not updated.
            for (int a = 0; a < CarDataModel.getSharedInstance().getSelectedLiveValues().size(); a++) {
                if (a < randomValues.size()) {
                    ValueData valueData = CarDataModel.getSharedInstance().getSelectedLiveValues().get(a);
                    // Each of the four calls draws a fresh number, so the windows receive
                    // unrelated values: raw, negated, divided by 2 and multiplied by 2.
                    if ((valueData.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                        CarDataModel.getSharedInstance().setCurrentValue(randomValues.get(a).getNextValue(), 0, valueData, timeInMillis); // Data for win 1
                        CarDataModel.getSharedInstance().setCurrentValue(-randomValues.get(a).getNextValue(), 1, valueData, timeInMillis); // Data for win 2
                        CarDataModel.getSharedInstance().setCurrentValue(randomValues.get(a).getNextValue() / 2, 2, valueData, timeInMillis); // Data for win 3
                        CarDataModel.getSharedInstance().setCurrentValue(randomValues.get(a).getNextValue() * 2, 3, valueData, timeInMillis); // Data for win 4
                    } else if ((valueData.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                        // The bound passed is the last valid state index, for example 2 for three
                        // states. The chosen state's minimum value is written to window 0.
                        CarDataModel.getSharedInstance().setCurrentValue(valueData.getStates().get(randomValues.get(a).getNextValue(valueData.getStates().size() - 1)).getMinValue(), 0, valueData, timeInMillis);
                    } else {
                        CarDataModel.getSharedInstance().setCurrentValue(randomValues.get(a).getNextValue(), 0, valueData, timeInMillis);
                    }
                }
            }
                // Reposts itself, so the loop keeps running. Init removes any pending post before
                // it starts a new one.
                handler.postDelayed(this, 50);
        }
    };
    private static int mode;
    private static ArrayList<RandomValue> randomValues;
    /**
     * When false, queued answers are held rather than delivered. A 0x1F/0x00 answer sets it false,
     * and several answers and questions set it true again.
     */
    private static boolean canContinue = true;

    public static void Init(String toolName, String xmlFile) {
        if(toolName == null) toolName = "";
        if(xmlFile == null) xmlFile = "";

        randomValues = new ArrayList<>();

        // The tenth character of xmlFile is read as one digit added to 2000: '7' gives 2007 and
        // 'C' gives 2012. The name needs at least ten characters, otherwise charAt throws
        // StringIndexOutOfBoundsException, and that includes a null name turned into "".
        int year = '0' <= xmlFile.charAt(9) && xmlFile.charAt(9) <= '9' ? xmlFile.charAt(9) + 2000 - '0' :
                xmlFile.charAt(9) + 2000 - 'A' + 10;
        DemoXMLParser demoXMLParser = (DemoXMLParser) GapXMLParser.createParser("demo");
        if (demoXMLParser == null)
            return;

        // The tool-specific file is parsed with year 0, using tool type "pro" if the name contains
        // "Pro" and "bt" otherwise. The common file is then parsed with an empty tool type and the
        // computed year, and its messages are appended after the tool-specific ones.
        demoXMLParser.setToolType(toolName.contains("Pro") ? "pro" : "bt");
        demoXMLParser.setYear(0);
        demoXMLParser.parseXML(GlobalFunctions.getXml(xmlFile));

        messageBank = demoXMLParser.getMessageBank();

        demoXMLParser.setToolType("");
        demoXMLParser.setYear(year);
        demoXMLParser.parseXML(GlobalFunctions.getXml("demoCommun.xml"));

        messageBank.addAll(demoXMLParser.getMessageBank());

        answerDataQueue = new ArrayList<>();

        // Clears the previous loop's pending post so that repeated Init calls do not run two loops
        // at once.
        if(handler != null)
            handler.removeCallbacks(runnable);
        handler = new Handler();
        handler.postDelayed(runnable, 50);
    }

    /**
     * An unknown command still goes through preInterpretQuestion with an empty answer list. Its
     * mode and random-value side effects still happen, and only the built-in answers are queued.
     */
    public static void answerQuery(GapQueryData query) {
        for (DemoMessageData demoMessageData : messageBank) {
            if (demoMessageData.getQuestion().equals(query.getCommand())) {
                preInterpretQuestion(demoMessageData);
                return;
            }
        }

        preInterpretQuestion(new DemoMessageData(query.getCommand(), new ArrayList<DemoAnswerData>()));
    }

    /**
     * Re-stamps every queued answer as its offset plus time, so held answers resume with their
     * original spacing.
     */
    private static void resetTime(long time) {
        for (DemoAnswerData ansData : answerDataQueue) {
            ansData.setTime(ansData.getOffset() + time);
        }
    }

    /**
     * Returns true only when the answer was delivered and removed from the queue. A 0x1F/0x00
     * answer is itself delivered after it sets canContinue to false, and the answers after it then
     * wait.
     */
    private static boolean preInterpretAnswer(ByteBuffer answer, int size, long time, DemoAnswerData answerData) {
        byte subtype = answer.get(IIDToolConsts.GAP_PROTOCOL_SUBTYPE_POS);
        byte type = answer.get(IIDToolConsts.GAP_PROTOCOL_TYPE_POS);

        if (!canContinue) {
            return false;
        }

        if (type == 0x1F) {
            if (subtype == 0x00)
                canContinue = false;
            if (subtype == 0x05) {
                mode = NO_MODE;
                canContinue = true;
            }

        } else if (type == 0x22 && subtype == 0x12) {
            mode = NO_MODE;
            canContinue = true;
        }

        GapProtocolModel.interpretBytes(answer, size, time);
        answerDataQueue.remove(answerData);

        return true;
    }

    /**
     * Adds built-in answers for some message types, then queues every answer in the message
     * stamped with now plus its offset. Finally it trims the answer list back to answerCount, so
     * built-in answers added to a bank entry are not kept for that entry's next use.
     */
    private static void preInterpretQuestion(DemoMessageData message) {
        long time = Calendar.getInstance().getTimeInMillis();
        int subtype = message.getQuestion().getMessageSubtype();
        int answerCount = message.getAnswerData().size();

        switch (message.getQuestion().getMessageType()) {
            case 8:
                // Byte 7 equal to 0 starts task mode, and a repeat while already in task mode
                // returns before anything is queued. Byte 7 equal to 1 drops pending answers and
                // adds three answers with offset 0.
                if (subtype == 0x12 && message.getQuestion().getMessage()[7] == 0) {
                    if (mode == TASK_MODE)
                        return;
                    else
                        mode = TASK_MODE;
                    canContinue = true;
                } else if (subtype == 0x12 && message.getQuestion().getMessage()[7] == 1) {
                    answerDataQueue.clear();

                    message.getAnswerData().add(new DemoAnswerData(0, new GapMessageData(2, 0, IIDToolConsts.GAP_PROTOCOL_DEST_GUI, ByteBuffer.wrap(new byte[]{0x00}))));
                    message.getAnswerData().add(new DemoAnswerData(0, new GapMessageData(33, 18, IIDToolConsts.GAP_PROTOCOL_DEST_GUI, ByteBuffer.wrap(new byte[]{0x00}))));
                    message.getAnswerData().add(new DemoAnswerData(0, new GapMessageData(34, 18, IIDToolConsts.GAP_PROTOCOL_DEST_GUI, ByteBuffer.wrap(new byte[]{0x00}))));
                }
                // fall through
            case 10: {
                // Every type-8 message reaches this point, as does type 10. Option 1 inserts a
                // RandomValue at index subtype, and add throws if subtype is greater than the
                // current count. Option 0 removes that index if it exists.
                byte option = message.getQuestion().getMessage()[6];
                if (option == 1) {
                    randomValues.add(subtype, new RandomValue());
                } else {
                    if (option == 0 && subtype < randomValues.size())
                        randomValues.remove(subtype);
                }

                // Added straight to the queue rather than to the message's own list, so it is
                // neither re-stamped nor trimmed.
                answerDataQueue.add(new DemoAnswerData(0, new GapMessageData(2, 0, IIDToolConsts.GAP_PROTOCOL_DEST_GUI, ByteBuffer.wrap(new byte[]{0x00}))));
                break;
            }
            case 14: {
                // Only subtype 0x01 queues the two fixed answers. Other subtypes queue just the
                // answers from the bank entry.
                if (subtype != 0x01)
                    break;

                answerDataQueue.add(new DemoAnswerData(0, new GapMessageData(2, 0, IIDToolConsts.GAP_PROTOCOL_DEST_GUI, ByteBuffer.wrap(new byte[]{0x00}))));
                answerDataQueue.add(new DemoAnswerData(0, new GapMessageData(2, 14, IIDToolConsts.GAP_PROTOCOL_DEST_GUI, null)));
                break;
            }
            case 16: {
                // Subtypes 0x01 and 0x04 drop pending answers and add a 0x1F/0x05 answer, which
                // resets mode when it is delivered. Subtype 0x02 re-stamps the held queue relative
                // to now.
                if (subtype == 0x01 || subtype == 0x04) {
                    answerDataQueue.clear();
                    message.getAnswerData().add(new DemoAnswerData(0, new GapMessageData(2, 0, IIDToolConsts.GAP_PROTOCOL_DEST_GUI, ByteBuffer.wrap(new byte[]{0x00}))));
                    message.getAnswerData().add(new DemoAnswerData(0, new GapMessageData(0x1F, 0x05, IIDToolConsts.GAP_PROTOCOL_DEST_GUI, ByteBuffer.wrap(new byte[]{0x00}))));

                    canContinue = true;
                } else if (subtype == 0x02) {
                    resetTime(time);
                    canContinue = true;
                }
                break;
            }
        }

        for (DemoAnswerData answerData : message.getAnswerData()) {
            answerData.setTime(answerData.getOffset() + time);
            answerDataQueue.add(answerData);
        }

        while (message.getAnswerData().size() > answerCount)
            message.getAnswerData().remove(answerCount);
    }
}
