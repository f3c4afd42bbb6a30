/*
 * True only for non-null text of length one or more; whitespace counts.
 */
package com.tellalin.sdk.utils;

public class StringUtils
{
    public static boolean isNotEmpty(String text)
    {
        return text != null && text.length() > 0;
    }
}
