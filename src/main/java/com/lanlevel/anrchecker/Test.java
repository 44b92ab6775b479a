package com.lanlevel.anrchecker;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One check: posts a probe to the main thread and waits up to the timeout for it to run. The
 * probe still counts when it runs after run() returned, which the loop's health re-check uses.
 */
public class Test implements Runnable {
    private final int mTimeout;
    private final Handler mMainHandler;
    private final CheckerLogger mLogger;
    /**
     * The latch counts down once and never resets, so each check needs a new Test.
     */
    private final CountDownLatch mProbeLatch = new CountDownLatch(1);

    public Test(int timeout, Handler mainHandler, CheckerLogger logger) {
        mTimeout = timeout;
        mMainHandler = mainHandler;
        mLogger = logger;
    }

    @Override
    public void run() {
        mMainHandler.post(mProbeLatch::countDown);
        try {
            // The return value is not used: isTestSuccessful reads the count instead, so a probe
            // that runs late still counts.
            mProbeLatch.await(mTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early. The check then reads as failed unless the probe
            // has already run.
            mLogger.log(LogLevel.Production, e.getMessage());
        }
    }

    public boolean isTestSuccessful() {
        return mProbeLatch.getCount() == 0;
    }
}
