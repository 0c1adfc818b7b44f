/*
 * A static gate in front of Android's Log with one global level. The level starts at NORMAL, so by
 * default errors print and debug output is off.
 */
package com.pelvador.logmanager;

import android.util.Log;

/**
 * SDK 日志开关。d 只在 FULL 时输出，e 在 NORMAL 或 FULL 时输出，NONE 时都不输出。
 */
public final class VLog {

    public enum LogLevel {
        NONE, NORMAL, FULL
    }

    private static LogLevel mLogLevel = LogLevel.NORMAL;

    public static void setLogLevel(LogLevel level) {
        mLogLevel = level;
    }

    public static void d(String tag, String msg) {
        if (mLogLevel == LogLevel.FULL) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (mLogLevel != LogLevel.NONE) {
            Log.e(tag, msg);
        }
    }
}
