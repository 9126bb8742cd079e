/*
 * A common contract for task views, so callers can set text, colors, visibility, alpha and a
 * background file without knowing the concrete view class.
 */
package com.valvirex.iidcontrolbase.gui.task;

import com.valvirex.iidcontrolbase.data.TaskVariableData;

import java.io.File;

/**
 * An interface for Task Classes
 */
public interface TaskViewInterface {

    void setName(String name);
    void setText(String text);
    TaskVariableData getVar();
    /**
     * The shown implementations expect a View visibility constant and map only View.VISIBLE to
     * visible.
     */
    void setVisible(int visible);
    void setViewAlpha(int alpha);
    void setBackground(File file);
    void varUpdated(TaskVariableData tvd);
    void setTextColor(int color);
    void setBackgroundColor(int color);
}
