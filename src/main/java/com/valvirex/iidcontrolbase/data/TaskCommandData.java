/*
 * One step of a task script: a lower-cased command type plus string arguments, run by execute
 * against the current task held by CarDataModel. execute first resolves args[0] to args[3] into
 * the task variables resultVar, var1, var2 and var3. It then switches on the type to do one of
 * several jobs: send a protocol request, wait, do arithmetic, bitwise or string work, edit or copy
 * variables, change GUI views, push or pop layouts, read or write settings, or run another action.
 * The returned string drives TaskActionData.execute: "next" continues, "jump" returns a label
 * name, and "" comes back when there is no current task.
 */
package com.valvirex.iidcontrolbase.data;

import android.graphics.Color;
import android.view.View;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.task.TaskButton;
import com.valvirex.iidcontrolbase.gui.task.TaskViewInterface;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class TaskCommandData {

    /**
     * Set through setType, which lower-cases it, so it matches the lower-case case labels in
     * execute; the constructor's "" matches none of them.
     */
    private String type;
    /**
     * execute reads args[0] before anything else, so it expects at least one element.
     */
    private String[] args;

    public TaskCommandData() {
        this.type = "";
        this.args = new String[0];
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        // Lower-casing stores "layoutR" in a script as "layoutr", the form the case labels expect.
        this.type = type.toLowerCase();
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public String execute(TaskViewInterface gui, GapProtocolListener listener) {
        TaskData task = CarDataModel.getSharedInstance().getCurrentTask();
        // Without a current task nothing runs and "" is returned rather than "next".
        if(task == null) {
            return "";
        }

        // Slots that are not resolved keep these fresh variables, so later cases can call them
        // without null checks.
        TaskVariableData resultVar = new TaskVariableData();
        TaskVariableData var1 = new TaskVariableData();
        TaskVariableData var2 = new TaskVariableData();
        TaskVariableData var3 = new TaskVariableData();

        // An empty first argument skips resolution entirely and leaves all four defaults in place.
        if(!args[0].equals("")) {
            // resolve up to the first four arguments as variables
            switch (args.length) {
                // The cases have no breaks and fall through, so default resolves args[3] and then
                // args[2], args[1] and args[0] in turn. Five arguments fill all four variables and
                // leave args[4] to the command. Every argument in these slots is looked up, even
                // one the command later treats as a label, keyword or operator.
                default:
                    var3 = task.getVariableForName(args[3], gui);
                case 3:
                    var2 = task.getVariableForName(args[2], gui);
                case 2:
                    var1 = task.getVariableForName(args[1], gui);
                case 1:
                    resultVar = task.getVariableForName(args[0], gui);
                case 0:
                    break;
            }
        }

        switch (type) {
            case "request":
                // Fixed 256-byte buffer; payloadLength counts the bytes written, and the variables
                // listed in args[4] must fit in it together.
                byte[] cmdPayload = new byte[256];
                int payloadLength = 0;
                TaskVariableData[] responseVars = new TaskVariableData[0];

                // A sixth argument lists, separated by '|', the variables that receive response
                // data; with any other length the array stays empty.
                if(args.length == 6) {
                    responseVars = new TaskVariableData[args[5].split("\\|").length];
                    int idx = 0;
                    for(String name : args[5].split("\\|")) {
                        responseVars[idx++] = task.getVariableForName(name, gui);
                    }
                }

                TaskVariableData tempVar;
                // args[4] lists '|'-separated variable names whose values are packed in order; a
                // variable whose type is not num, hex or mask adds nothing.
                for(String name : args[4].split("\\|")) {
                    tempVar = task.getVariableForName(name, gui);
                    if(tempVar.getType().equalsIgnoreCase("num")) {
                        for(int j = 0; j<tempVar.getLength(); j++) {
                            // Numbers are written little-endian over their length: value 0x1234
                            // with length 2 gives the byte 0x34 and then 0x12.
                            cmdPayload[payloadLength++] = (byte)((tempVar.getNumericValue() >> (8 * j)) & 0x000000FF);
                        }
                    } else if(tempVar.getType().equalsIgnoreCase("hex") || tempVar.getType().equalsIgnoreCase("mask")) {
                        // ISO-8859-1 maps each character from 0 to 255 to one byte, so the
                        // string's characters are copied as raw bytes, and the first length of
                        // them are used.
                        byte[] tempHex = tempVar.getStringValue().getBytes(StandardCharsets.ISO_8859_1);
                        for(int j = 0; j<tempVar.getLength(); j++) {
                            cmdPayload[payloadLength++] = tempHex[j];
                        }
                    }
                }

                // Nothing is sent without a listener; the numbers of resultVar, var1, var2 and
                // var3 are the four leading numeric arguments to sendTaskCommand.
                if (listener != null) {
                    GapProtocolModel.sendTaskCommand(resultVar.getNumericValue(), var1.getNumericValue(), var2.getNumericValue(), var3.getNumericValue(), cmdPayload, payloadLength, listener, responseVars);
                }
                break;
            case "wait":
                try {
                    // Blocks the calling thread for resultVar's value in milliseconds; an
                    // interrupt ends the wait early and is swallowed.
                    Thread.sleep(resultVar.getNumericValue());
                } catch (InterruptedException ex) { }
                break;
            case "editvar":
                // args[1] names the attribute to change and var2, from args[2], gives the value;
                // var1 was resolved from the attribute name but is not used. An unknown attribute
                // changes nothing, yet update still runs.
                switch(args[1])
                {
                    case "length":
                        resultVar.setLength(var2.getNumericValue());
                        break;
                    case "max":
                        resultVar.setMax(var2.getNumericValue());
                        break;
                    case "min":
                        resultVar.setMin(var2.getNumericValue());
                        break;
                    case "mask":
                        resultVar.setMask(var2.getStringValue());
                        break;
                }
                resultVar.update();
                break;
            case "transfer":
                // Only the first character of args[1] counts: '@' parses the string value into the
                // number through tryParseInt, and 'i' writes the number back as decimal text. Any
                // other character only leads to the update.
                switch(args[1].charAt(0))
                {
                    case '@':
                        resultVar.setNumericValue(GlobalFunctions.tryParseInt(resultVar.getStringValue()));
                        break;
                    case 'i':
                        resultVar.setStringValue(String.valueOf(resultVar.getNumericValue()));
                        break;
                }
            resultVar.update();
                break;
            case "copy":
                // Both forms are copied, so the target matches var1 whatever its type.
                resultVar.setNumericValue(var1.getNumericValue());
                resultVar.setStringValue(var1.getStringValue());
                resultVar.update();
                break;
            case "add":
                // args[3], when given, picks the mode by its first character: 'i' adds numbers
                // only, '@' joins strings only, and anything else does both. With var1 = 2/"a" and
                // var2 = 3/"b", both-mode gives 5/"ab".
                if (args.length == 3 || args[3].charAt(0) != 'i') {
                    if (args.length == 3 || args[3].charAt(0) != '@') {
                        resultVar.setNumericValue(var1.getNumericValue() + var2.getNumericValue());
                        resultVar.setStringValue(var1.getStringValue().concat(var2.getStringValue()));
                    } else {
                        // string only operation on @ var
                        resultVar.setStringValue(var1.getStringValue().concat(var2.getStringValue()));
                    }
                } else {
                    // integer only operation on i var
                    resultVar.setNumericValue(var1.getNumericValue() + var2.getNumericValue());
                }
                resultVar.update();
                break;
            case "remove":
                // Mirrors add: the numeric difference, and var1's text with every occurrence of
                // var2's text removed, so "abcab" minus "ab" gives "c".
                if (args.length == 3) {
                    resultVar.setNumericValue(var1.getNumericValue() - var2.getNumericValue());
                    resultVar.setStringValue(var1.getStringValue().replace(var2.getStringValue(), ""));
                } else {
                    if (args[3].charAt(0) == 'i') {
                        // integer only operation on i var
                        resultVar.setNumericValue(var1.getNumericValue() - var2.getNumericValue());
                    } else if (args[3].charAt(0) == '@') {
                        // string only operation on @ var
                        resultVar.setStringValue(var1.getStringValue().replace(var2.getStringValue(), ""));
                    } else {
                        resultVar.setNumericValue(var1.getNumericValue() - var2.getNumericValue());
                        resultVar.setStringValue(var1.getStringValue().replace(var2.getStringValue(), ""));
                    }
                }
                resultVar.update();
                break;
            case "jump":
                // A single argument is an unconditional jump to that label.
                if(args.length == 1) {
                    return args[0];
                }

                // In the conditional form args[0] is the operator, args[1] and args[2] are the
                // operands, looked up again here, and args[3] is the label. For example, "ilt"
                // jumps when the left number is below the right.
                String op = args[0];
                TaskVariableData lVar = task.getVariableForName(args[1], gui);
                TaskVariableData rVar = task.getVariableForName(args[2], gui);
                String label = args[3];

                // 'i' prefixes the numeric comparisons eq, neq, gt, lt, gte and lte; '@' prefixes
                // the case-insensitive string eq and neq. An unknown operator falls through to
                // "next".
                if(op.charAt(0) == 'i') {
                    switch(op.substring(1)) {
                        case "eq":
                            if(lVar != null && rVar != null && lVar.getNumericValue() == rVar.getNumericValue()) {
                                return label;
                            }
                            break;
                        case "neq":
                            if(lVar.getNumericValue() != rVar.getNumericValue()) {
                                return label;
                            }
                            break;
                        case "gt":
                            if(lVar.getNumericValue() > rVar.getNumericValue()) {
                                return label;
                            }
                            break;
                        case "lt":
                            if(lVar.getNumericValue() < rVar.getNumericValue()) {
                                return label;
                            }
                            break;
                        case "gte":
                            if(lVar.getNumericValue() >= rVar.getNumericValue()) {
                                return label;
                            }
                            break;
                        case "lte":
                            if(lVar.getNumericValue() <= rVar.getNumericValue()) {
                                return label;
                            }
                            break;
                    }
                } else if(op.charAt(0) == '@') {
                    switch(op.substring(1)) {
                        case "eq":
                            if(lVar.getStringValue().equalsIgnoreCase(rVar.getStringValue())) {
                                return label;
                            }
                            break;
                        case "neq":
                            if(!lVar.getStringValue().equalsIgnoreCase(rVar.getStringValue())) {
                                return label;
                            }
                            break;
                    }
                }

                break;
            case "and":
                // Each bitwise command takes an optional mask variable after its operands. The
                // mask defaults to -1, with all bits set, so leaving it out changes nothing.
                int andMask = -1;
                if(args.length == 4) {
                    andMask = task.getVariableForName(args[3], gui).getNumericValue();
                }
                resultVar.setNumericValue(andMask & (var1.getNumericValue() & var2.getNumericValue()));
                resultVar.update();
                break;
            case "or":
                int orMask = -1;
                if(args.length == 4) {
                    orMask = task.getVariableForName(args[3], gui).getNumericValue();
                }
                // Example: 0b1100 | 0b1010 is 0b1110, and masking with 0b0110 leaves 0b0110.
                resultVar.setNumericValue(orMask & (var1.getNumericValue() | var2.getNumericValue()));
                resultVar.update();
                break;
            case "xor":
                int xorMask = -1;
                if(args.length == 4) {
                    xorMask = task.getVariableForName(args[3], gui).getNumericValue();
                }
                resultVar.setNumericValue(xorMask & (var1.getNumericValue() ^ var2.getNumericValue()));
                resultVar.update();
                break;
            case "not":
                int notMask = -1;
                // not has only one operand, so its optional mask is the third argument instead of
                // the fourth; ~0 masked by 0xFF gives 0xFF.
                if(args.length == 3) {
                    notMask = task.getVariableForName(args[2], gui).getNumericValue();
                }
                resultVar.setNumericValue(notMask & (~var1.getNumericValue()));
                resultVar.update();
                break;
            case "equal":
                // args[3] picks a numeric or case-insensitive string comparison, and resultVar's
                // number becomes 1 or 0. With any other prefix the value is kept, but update still
                // runs.
                if(args[3].charAt(0) == 'i') {
                    // integer only operation on i var
                    resultVar.setNumericValue((var1.getNumericValue() == var2.getNumericValue()) ? 1 : 0);
                } else if(args[3].charAt(0) == '@') {
                    // string only operation on @ var
                    resultVar.setNumericValue((var1.getStringValue().equalsIgnoreCase(var2.getStringValue())) ? 1 : 0);
                }
                resultVar.update();
                break;
            case "exit":
                // The last menu path title is dropped, and then QUERY_STATE_TASK_DONE goes to the
                // listener to report that the task finished.
                if(!CarDataModel.getSharedInstance().getMenuPathTitles().isEmpty()) {
                    CarDataModel.getSharedInstance().getMenuPathTitles().remove(CarDataModel.getSharedInstance().getMenuPathTitles().size() - 1);
                }

                GapQueryData cmd = new GapQueryData();
                cmd.setQueryState(GapQueryData.QUERY_STATE_TASK_DONE);
                listener.notifyListener(cmd);
                break;
            case "gui":
                TaskViewInterface guiView = gui;
                TaskVariableData guiVar;
                // The first character of args[0] gives the target kind: b for button, f for field,
                // i for image, l for label. An id that is not found leaves the target as the view
                // passed to execute.
                if(this.args[0].charAt(0) == 'b' && task.getButtons().containsKey(this.args[0])) {   // BUTTON COMMAND
                    guiView = task.getButtons().get(this.args[0]).getButton();
                } else if(this.args[0].charAt(0) == 'f' && task.getFields().containsKey(this.args[0])) {  // INPUT FIELD COMMAND
                    guiView = task.getFields().get(this.args[0]).getFieldView();
                } else if(this.args[0].charAt(0) == 'i' && task.getImages().containsKey(this.args[0])) {  // IMAGE COMMAND
                    guiView = task.getImages().get(this.args[0]).getImageView();
                } else if (this.args[0].charAt(0) == 'l' && task.getLabels().containsKey(this.args[0])) {
                    guiView = task.getLabels().get(this.args[0]).getLabel();
                }

                // A registered element whose view has not been set yet makes the whole command do
                // nothing.
                if(guiView == null) {
                    return "next";
                }

                // args[2] is resolved as a variable for text, name, alpha and visible; textcolor,
                // background, image and enabled use args[2] directly as a color key, an image key
                // or the literal "true".
                guiVar = task.getVariableForName(this.args[2], gui);

                switch (args[1]) {
                    case "text":
                        guiView.setText(task.convertedString(guiVar.getStringValue()));
                        break;
                    case "textcolor":
                        if (task.getColors().containsKey(args[2])) {
                            // The color entry holds hex digits without the '#', which is added
                            // here; light display mode picks the light variant.
                            guiView.setTextColor(Color.parseColor("#" + ((GlobalFunctions.useLightDisplayMode()) ? task.getColors().get(args[2]).getLightColor() : task.getColors().get(args[2]).getColor())));
                        }
                        break;
                    case "name":
                        guiView.setName(guiVar.getStringValue());
                        break;
                    case "background":
                        guiView.setBackgroundColor(Color.parseColor("#" + ((GlobalFunctions.useLightDisplayMode()) ? task.getColors().get(args[2]).getLightColor() : task.getColors().get(args[2]).getColor())));
                        break;
                    case "alpha":
                        guiView.setViewAlpha(guiVar.getNumericValue());
                        break;
                    case "image":
                        if(GlobalFunctions.useLightDisplayMode())
                            guiView.setBackground(task.getImages().get(args[2]).getFileDataLight().getFile());
                        else
                            guiView.setBackground(task.getImages().get(args[2]).getFileData().getFile());
                        break;
                    case "visible":
                        // Any text other than "true", compared without case, hides the view with
                        // INVISIBLE, which keeps its layout space.
                        guiView.setVisible(guiVar.getStringValue().equalsIgnoreCase("true") ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case "enabled":
                        // Only buttons can be enabled or disabled, and this check against "true"
                        // is case-sensitive, unlike visible.
                        if(guiView instanceof TaskButton) {
                            ((TaskButton)guiView).setEnabled(args[2].equals("true"));
                        }
                        break;
                }
                break;
            case "hud":
                // Only stages a warning: the text, the type from var1 and the action name in
                // args[2] are stored and marked pending, and nothing is shown here.
                task.setNextWarningText(task.convertedString(resultVar.getStringValue()));
                task.setNextWarningType(var1.getNumericValue());
                task.setNextWarningAction(this.args[2]);
                task.setNextWarningPending(true);
                break;
            case "hudtask":
                task.setNextTaskPending(true);
                break;
            case "readsetting":
                // With three arguments the fallback is the target variable itself, so a missing
                // setting leaves it unchanged; a fourth argument, resolved earlier, names a
                // separate default variable.
                if(args.length == 3) {
                    var3 = task.getVariableForName(args[2], gui);
                }

                String valueString = null;
                try {
                    // Settings are grouped: resultVar's text names the group and var1's text the
                    // key. Any exception, such as a missing group, leaves valueString null, and
                    // then the fallback is used.
                    valueString = CarDataModel.getSharedInstance().getCurrentTaskFile().getSetting().get(resultVar.getStringValue()).get(var1.getStringValue());
                } catch (Exception ex) { }

                // A num target parses the stored text as an int; any other target takes the text
                // as is.
                if(var2.getType().equals("num")) {
                    var2.setNumericValue(valueString == null ? var3.getNumericValue() : Integer.parseInt(valueString));
                } else {
                    var2.setStringValue(valueString == null ? var3.getStringValue() : valueString);
                }

                var2.update();
                break;
            case "writesetting":
                HashMap<String, HashMap<String, String>> settings = CarDataModel.getSharedInstance().getCurrentTaskFile().getSetting();
                // Numbers are stored as decimal text so that readsetting can parse them back.
                String valueToWrite = (var2.getType().equals("num")) ? String.valueOf(var2.getNumericValue()) : var2.getStringValue();

                // A group's map is created on its first write; the value goes into the map
                // returned by getSetting.
                if(!settings.containsKey(resultVar.getStringValue())) {
                    settings.put(resultVar.getStringValue(), new HashMap<String, String>());
                }

                settings.get(resultVar.getStringValue()).put(var1.getStringValue(), valueToWrite);
                break;
            // Labels do nothing at run time; TaskActionData recorded their position when they were
            // added.
            case "label":
                break;
            case "action":
                // Runs the other action in full before this command returns; an unknown action id
                // is ignored.
                if(task.getActions().containsKey(args[0])) {
                    task.getActions().get(args[0]).execute(gui, listener);
                }
                break;
            case "layoutr":
            case "layout":
                // "back" pops one entry from each of the six stacks and applies the layout now on
                // top, whose index is kept as text. The layout stack must still hold an entry
                // after the pop.
                if(args[0].equalsIgnoreCase("back")) {
                    task.getLayoutStack().remove(task.getLayoutStack().size() - 1);
                    task.getBackActionStack().remove(task.getBackActionStack().size() - 1);
                    task.getSendButtonTitleStack().remove(task.getSendButtonTitleStack().size() - 1);
                    task.getSendButtonActionStack().remove(task.getSendButtonActionStack().size() - 1);
                    task.getAbortButtonTitleStack().remove(task.getAbortButtonTitleStack().size() - 1);
                    task.getAbortButtonActionStack().remove(task.getAbortButtonActionStack().size() - 1);
                    task.setLayouts(CarDataModel.getSharedInstance().getTaskLayouts().get(Integer.parseInt(task.getLayoutStack().get(task.getLayoutStack().size() - 1))));
                } else {
                    // layoutr pops the top send and abort titles and actions so the pushes below
                    // replace them, leaves the back-action stack alone, and still pushes the
                    // layout index.
                    if (type.equalsIgnoreCase("layoutR")) {
                        task.getSendButtonTitleStack().remove(task.getSendButtonTitleStack().size() - 1);
                        task.getSendButtonActionStack().remove(task.getSendButtonActionStack().size() - 1);
                        task.getAbortButtonTitleStack().remove(task.getAbortButtonTitleStack().size() - 1);
                        task.getAbortButtonActionStack().remove(task.getAbortButtonActionStack().size() - 1);
                    } else {
                        if (this.args.length > 1) {
                            task.getBackActionStack().add(args[1]);
                        } else {
                            task.getBackActionStack().add("");
                        }
                    }
                    // A missing optional argument pushes "". The order is back action args[1],
                    // abort title args[2], abort action args[3], send title args[4] and send
                    // action args[5].
                    if (this.args.length > 2) {
                        task.getAbortButtonTitleStack().add(args[2]);
                    } else {
                        task.getAbortButtonTitleStack().add("");
                    }
                    if (this.args.length > 3) {
                        task.getAbortButtonActionStack().add(args[3]);
                    } else {
                        task.getAbortButtonActionStack().add("");
                    }
                    if (this.args.length > 4) {
                        task.getSendButtonTitleStack().add(args[4]);
                    } else {
                        task.getSendButtonTitleStack().add("");
                    }
                    if (this.args.length > 5) {
                        task.getSendButtonActionStack().add(args[5]);
                    } else {
                        task.getSendButtonActionStack().add("");
                    }
                    // resultVar's number is the layout index: it is kept as text on the stack and
                    // used as the key into getTaskLayouts.
                    task.getLayoutStack().add(String.valueOf(resultVar.getNumericValue()));
                    task.setLayouts(CarDataModel.getSharedInstance().getTaskLayouts().get(resultVar.getNumericValue()));
                }
                // Both branches end by telling CarDataModel listeners that a refresh is needed.
                CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFRESH_NEEDED);
                break;
            case "help":
                // args[0] is used as literal help text passed through convertedString, not as a
                // variable name.
                task.setHelp(task.convertedString((args[0])));
                break;
        }

        // Every case that does not return earlier goes on to the next command.
        return "next";
    }
}
