package com.lanlevel.anrchecker;

import android.os.Looper;
import android.util.Log;

import java.util.Map;

/**
 * Writes the checker's messages to the Android log and takes the threads' stack traces.
 */
public class CheckerLogger {
    private static final String TAG = "AnrChecker";

    private final LogLevel mLogLevel;
    /**
     * volatile because setLogAllThreads may run on a different thread from the one taking traces.
     */
    private volatile boolean mIsLogAllThreads;

    public CheckerLogger(LogLevel logLevel, boolean isLogAllThreads) {
        mLogLevel = logLevel;
        mIsLogAllThreads = isLogAllThreads;
    }

    public void setLogAllThreads(boolean isLogAllThreads) {
        mIsLogAllThreads = isLogAllThreads;
    }

    // String.valueOf, because an exception's message may be null and Log rejects a null message.
    public void log(LogLevel logLevel, String message) {
        if (mLogLevel == LogLevel.Debug || logLevel == LogLevel.Production) {
            // Debug messages go out at DEBUG priority and Production messages at INFO.
            Log.println(logLevel == LogLevel.Debug ? Log.DEBUG : Log.INFO, TAG, String.valueOf(message));
        }
    }

    public void logError(String message) {
        // Errors are written whatever the logger's level.
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * The main thread's stack, or every live thread's when all threads are logged, each thread
     * headed by its name and state; cut to at most maxLines lines.
     */
    public String getThreadsState(int maxLines) {
        StringBuilder builder = new StringBuilder();
        if (mIsLogAllThreads) {
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                appendThread(builder, entry.getKey(), entry.getValue());
            }
        } else {
            Thread mainThread = Looper.getMainLooper().getThread();
            appendThread(builder, mainThread, mainThread.getStackTrace());
        }

        // The cut comes after all threads are joined, so it can fall inside a thread. With
        // maxLines 2 only the first thread's header and its top frame are kept.
        String[] lines = builder.toString().split("\n");
        StringBuilder result = new StringBuilder();
        // A maxLines of 0 or less gives "".
        for (int i = 0; i < lines.length && i < maxLines; i++) {
            result.append(i > 0 ? "\n" : "").append(lines[i]);
        }
        return result.toString();
    }

    private void appendThread(StringBuilder builder, Thread thread, StackTraceElement[] stackTrace) {
        builder.append(thread.getName()).append(" (").append(thread.getState()).append(")\n");
        for (StackTraceElement element : stackTrace) {
            builder.append("    at ").append(element).append('\n');
        }
    }
}
