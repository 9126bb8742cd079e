/*
 * Groups ValueData objects under a name with an opened flag, and counts how many of them are
 * currently selected.
 */
package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

public class ValueDataGroup
{
    String groupName;
    ArrayList<ValueData> values;
    boolean opened;

    public ValueDataGroup()
    {
        groupName = "";
        values = new ArrayList<ValueData>();
    }

    public ArrayList<ValueData> getValues()
    {
        return values;
    }

    public void setValues(ArrayList<ValueData> values)
    {
        // Stores the caller's list itself, so later changes to that list show up here.
        this.values = values;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public boolean isOpened()
    {
        return opened;
    }

    public void setOpened(boolean opened)
    {
        this.opened = opened;
    }

    public int numberOfSelectedValues()
    {
        // Rescans the whole list on each call; an empty list gives 0.
        return (int) values.stream().filter(d -> d.isSelected()).count();
    }
}
