package com.norleno.audioengine.util;

import android.util.Log;

import com.norleno.audioengine.AudioEngine;
import com.norleno.audioengine.config.LogLevel;

/**
 * Logging Utility. Conditionally sends logged messages based on the log level configured for the
 * library.
 */
public class FindawayLog {

    /**
     * Default Constructor.
     */
    public FindawayLog() {}

    /**
     * Debug messages are not written to the log.
     *
     * @param tag the log tag.
     * @param msg the message.
     */
    public static void d(String tag, String msg) {
        // The level is read on every call, but nothing is written at any level.
        if(AudioEngine.getLogLevel() == LogLevel.VERBOSE) {
            // Debug output is not written to logcat.
        }
    }

    /**
     * Conditionally logs a message if an error level or higher was specified for the library.
     *
     * @param tag the log tag.
     * @param msg the message.
     */
    public static void e(String tag, String msg) {
        // Writes only at the four listed levels; for any other level, errors are dropped too.
        if(AudioEngine.getLogLevel() == LogLevel.ERROR ||
                AudioEngine.getLogLevel() == LogLevel.WARNING ||
                AudioEngine.getLogLevel() == LogLevel.INFO ||
                AudioEngine.getLogLevel() == LogLevel.VERBOSE) {
            Log.e(tag, msg);
        }
    }

    /**
     * Info messages are not written to the log.
     *
     * @param tag the log tag.
     * @param msg the message.
     */
    public static void i(String tag, String msg) {
        if(AudioEngine.getLogLevel() == LogLevel.INFO ||
                AudioEngine.getLogLevel() == LogLevel.VERBOSE) {
            // Info output is not written to logcat.
        }
    }

    /**
     * Conditionally logs a message if a warning level or higher was specified for the library.
     *
     * @param tag the log tag.
     * @param msg the message.
     */
    public static void w(String tag, String msg) {
        // ERROR is not listed, so warnings are dropped when only errors are configured.
        if(AudioEngine.getLogLevel() == LogLevel.WARNING ||
                AudioEngine.getLogLevel() == LogLevel.INFO ||
                AudioEngine.getLogLevel() == LogLevel.VERBOSE) {
            Log.w(tag, msg);
        }
    }

}
