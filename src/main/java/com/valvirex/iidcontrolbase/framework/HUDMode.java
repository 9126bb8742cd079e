/*
 * Three HUDMode constants, with no fields or methods.
 */
package com.valvirex.iidcontrolbase.framework;

public enum HUDMode {
    ONE_WARNING, TASK, USER_TASK
}
