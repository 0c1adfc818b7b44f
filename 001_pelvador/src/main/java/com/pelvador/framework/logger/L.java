/*
 * Gates Android logging on one shared level set through setLogLevel: d, i, v and wtf write only at
 * FULL, w and e write at NORMAL or FULL, and NONE silences them all.
 */
package com.pelvador.framework.logger;

import android.util.Log;

import com.pelvador.framework.VHAPI;

public final class L {
    private static final String TAG = "LogTool";

    /**
     * Shared by every caller; because it starts at NORMAL, d, i, v and wtf stay silent until
     * setLogLevel(LogLevel.FULL) is called.
     */
    private static LogLevel mLogLevel = LogLevel.NORMAL;

    public static void setLogLevel(LogLevel level) {
        mLogLevel = level;
    }

    public static void d(String tag, String msg) {
        if (mLogLevel == LogLevel.FULL) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (mLogLevel == LogLevel.FULL) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (mLogLevel == LogLevel.FULL) {
            Log.v(tag, msg);
        }
    }

    public static void wtf(String tag, String msg) {
        if (mLogLevel == LogLevel.FULL) {
            Log.wtf(tag, msg);
        }
    }



    public static void w(String tag, String msg) {
        if (mLogLevel != LogLevel.NONE) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (mLogLevel != LogLevel.NONE) {
            Log.e(tag, msg);
        }
    }


    /**
     * Ignores mLogLevel entirely: it writes at error priority whenever VHAPI.getMode() returns
     * true, even when the level is NONE.
     */
    public static void innerLog(String tag,String msg)
    {
        if(VHAPI.getMode())
        Log.e(tag,msg);
    }
}
