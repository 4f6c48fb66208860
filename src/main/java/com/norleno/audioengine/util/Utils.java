package com.norleno.audioengine.util;

import java.util.ArrayList;
import java.util.List;

public class Utils
{
    /**
     * Returns a formatted string of time in HH:mm:ss format, or mm:ss when under an hour
     * 
     * @param ms time in milliseconds
     * @return String Time in HH:mm:ss or mm:ss format
     */
    public static String getTimeString(long ms)
    {
        StringBuffer s = new StringBuffer();

        // Hours are not wrapped at 24 and are shown only when nonzero, e.g. 3,725,000 ms gives
        // 01:02:05 and 125,000 ms gives 02:05.
        int hours = (int) (ms / (1000 * 60 * 60));
        int mins = (int) ((ms % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((ms % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        if (hours != 0) {
            s.append(String.format("%02d", hours)).append(":");
        }
        s.append(String.format("%02d", mins)).append(":");
        s.append(String.format("%02d", seconds));

        return s.toString();
    }


    public static List<String> parse(String raw)
    {
        List<String> list = new ArrayList<String>();
        // Items are trimmed. An empty input yields one empty item, and trailing empty items are
        // dropped by split, so "a, ,b,," gives [a, "", b].
        String[] array = raw.split(",");

        for (int i = 0; i < array.length; i++) {
            list.add(array[i].trim());
        }

        return list;
    }
}
