package com.valvirex.iidcontrolbase.gui.routine;

/**
 * Job result - success, waiting, or failure.
 */
public enum JobState {
    Done,
    Waiting,
    Fail;
}
