/*
 * Button styles: text styles in small and large sizes, and image styles.
 */
package com.valvirex.iidcontrolbase.framework;

public enum ButtonStyle {
    TEXT,
    TEXT_POSITIVE,      // Small
    TEXT_NEGATIVE,
    TEXT_LARGE,         // Large
    TEXT_POSITIVE_LARGE,
    TEXT_NEGATIVE_LARGE,
    IMAGE_NEGATIVE,    // Negative or positive
    IMAGE_POSITIVE,
    IMAGE_PRESSED,
    IMAGE
}
