/*
 * Matches a regex against the whole string and returns capture groups 1..n, or null on no match:
 * "(\\d+):(\\d+)" on "12:30" gives {"12","30"}, on "12:30x" null.
 */
package com.miverel.esafeme.loneworker.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringParser
{
    public static String[] parse(String regExp, String string)
    {
        String[] values = null;

        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(string);

        if (matcher.matches())
        {
            values = new String[matcher.groupCount()];
            for (int i = 0; i < matcher.groupCount(); i++)
            {
                values[i] = matcher.group(i + 1);
            }
        }

        return values;
    }
}
