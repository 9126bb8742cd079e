/*
 * Names each stage of the device updater as an enum constant, in two groups: seven find stages
 * followed by seven program stages, with declaration order fixing each ordinal.
 */
package com.valvirex.iidcontrolbase.gui.updater;

/**
 * Steps of the updater process.
 */
public enum UpdaterSteps {
    // FIND STEPS
    FIND_REBOOT_TO_BOOTLOADER,
    FIND_REBOOT_TO_FIRMWARE,
    FIND_CHECK_BOOT,
    FIND_CHECK_FIRMWARE_VERSION,
    FIND_CHECK_FIRMWARE_ID,
    FIND_GET_GFI,
    FIND_VALID_FIRMWARE,

    // PROGRAM STEPS
    PROGRAM_GET_GFR,
    PROGRAM_PROGRAM_BOOTLOADER,
    PROGRAM_PROGRAM_FIRMWARE,
    PROGRAM_PROGRAM_EXTMEM,
    PROGRAM_PROGRAM_EXTRA_FILES,
    PROGRAM_PROGRAM_BLE,
    PROGRAM_VALIDATE
}
