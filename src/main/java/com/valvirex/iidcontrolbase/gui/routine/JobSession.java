package com.valvirex.iidcontrolbase.gui.routine;

/**
 * Job session type for a routine job.  Tells a routine which type of session it needs
 * to open to get a connection.
 */
public enum JobSession {
    Ignore,
    Default,
    ExtendedLocked,
    ExtendedUnlocked
}
