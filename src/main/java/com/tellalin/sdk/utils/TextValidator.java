/*
 * Text made only of spaces or control characters, such as " \t", fails once trimmed.
 */
package com.tellalin.sdk.utils;

public class TextValidator
{
    /**
     * Null, empty or blank text is not valid.
     */
    public static boolean isValid(String text)
    {
        return text != null && text.trim().length() > 0;
    }
}
