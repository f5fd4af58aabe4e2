/*
 * Text check helpers.
 */
package com.aldatra.weex.uitil;

public class CommUtils {
    /** True when the text is one or more decimal digits. */
    public static boolean isNumeric(String text) {
        // Null, empty, signed or spaced text gives false.
        return text != null && text.matches("[0-9]+");
    }
}
