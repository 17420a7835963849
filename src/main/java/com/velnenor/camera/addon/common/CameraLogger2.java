/*
 * Wraps android.util.Log for one class, prefixing each message with that class's simple name and,
 * when enabled, a timestamp with the gap since the previous log and the calling method. The debug
 * flag and level are fixed at construction. On a "user" build, or at ERROR level, debug is false
 * and header() returns an empty string, so only e() still prints. Callers test debug first so
 * message strings are not built when output is suppressed.
 */
package com.velnenor.camera.addon.common;

import android.os.Build;
import android.util.Log;

/**
 * Optimized debug logger class.
 *
 * (Optimization points below)
 * - suppresses debug output on user build
 *
 */
public final class CameraLogger2 {

    /**
     * True when Build.TYPE is exactly "user"; computed once at class load.
     */
    public static final boolean IS_USER_VARIANT = Build.TYPE.equals("user");

    public final boolean debug;
    private final String mClassName;
    private boolean mWithMethod;
    private boolean mWithTime;
    private long mLastLogTime;
    public final int level;

    /**
     * Both branches call the setters, so mWithMethod and mWithTime start false whichever way debug
     * is decided.
     */
    private CameraLogger2(Class<?> c, int alevel) {
        if (!IS_USER_VARIANT && alevel != Log.ERROR) {
            debug = true;
            level = alevel;
            mClassName = c.getSimpleName();
            setWithMethod(false);
            setWithTime(false);
        } else {
            debug = false;
            level = Log.ERROR;
            mClassName = null;
            setWithMethod(false);
            setWithTime(false);
        }
    }

    public CameraLogger2 setWithMethod(boolean withMethod) {
        mWithMethod = withMethod;
        return this;
    }

    public CameraLogger2 setWithTime(boolean withTime) {
        mWithTime = withTime;
        if (withTime) {
            mLastLogTime = System.currentTimeMillis();
        }
        return this;
    }

    private String header() {
        if (!debug) {
            return "";
        }
        StringBuffer buff = new StringBuffer();
        if (mWithTime) {
            long now = System.currentTimeMillis();
            // Example: a previous log at 1000 and now at 1012 gives "1012(  12) ", since %4d pads
            // the gap to four characters; the gap then restarts from this call.
            buff.append(now).append('(').append(String.format("%4d", now - mLastLogTime)).append(')').append(' ');
            mLastLogTime = now;
        }
        buff.append(mClassName);
        if (mWithMethod) {
            StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
            String classname = caller.getClassName();
            int anonymous = classname.indexOf('$'); // nested or anonymous class case
            if (anonymous != -1) {
                buff.append(classname.substring(anonymous));
            }
            buff.append('#').append(caller.getMethodName()).append('(').append(caller.getLineNumber()).append(')');
        }
        buff.append(' ').append(':');

        return buff.toString();
    }

    public static CameraLogger2 create(Class<?> c) {
        return new CameraLogger2(c, Log.VERBOSE);
    }

    public void d(final String str) {
        // create() passes VERBOSE, which is below DEBUG, so loggers made by create() print d()
        // output whenever debug is true.
        if (debug && level <= Log.DEBUG) {
            Log.d(CameraLogger.LOGGER_TAG, header() + str);
        }
    }

    public void e(final String str) {
        Log.e(CameraLogger.LOGGER_TAG, header() + str);
    }

    public void e(final String str, Throwable t) {
        Log.e(CameraLogger.LOGGER_TAG, header() + str, t);
    }
}
