/*
 * Ordered list of task commands run as a small script. addCommand records, for each "label"
 * command, the index it will take. execute walks the list and lets each command's returned string
 * pick the next index: "next" advances, "end" stops, and any other string is looked up as a label,
 * which also allows loops.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.task.TaskViewInterface;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;

import java.util.ArrayList;
import java.util.HashMap;

public class TaskActionData {

    /**
     * Only read and written through its getter and setter here; execute never uses it.
     */
    private int tick = 1;
    private String id = "";
    private ArrayList<TaskCommandData> commandList = new ArrayList<TaskCommandData>();
    private HashMap<String, Integer> jumpList = new HashMap<String, Integer>();

    public void addCommand(TaskCommandData newCommand) {
        if(newCommand.getType().equalsIgnoreCase("label")) {
            // The label maps to the index this command is about to get, so a label added as the
            // third command stores 2. A repeated label name overwrites the earlier entry.
            jumpList.put(newCommand.getArgs()[0], commandList.size());
        }

        commandList.add(newCommand);
    }

    public ArrayList<TaskCommandData> getCommandList() {
        return commandList;
    }

    public int getTick() {
        return tick;
    }

    public void setTick(int tick) {
        this.tick = tick;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void execute(TaskViewInterface gui, GapProtocolListener listener) {
        String jumpTo;
        int i = 0;

        while(i < commandList.size()) {
            jumpTo = commandList.get(i).execute(gui, listener);
            if(jumpTo.equalsIgnoreCase("next")) {
                i++;
            } else if(jumpTo.equalsIgnoreCase("end")) {
                i = commandList.size();
            } else {
                // A name that was never added as a label gives null here, and unboxing it throws
                // NullPointerException.
                i = jumpList.get(jumpTo);
            }
        }
    }
}
