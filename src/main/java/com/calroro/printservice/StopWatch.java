/*
 * Measures elapsed time with System.nanoTime. start resets the watch, stop freezes the reading,
 * and a zero timestamp means "not started" or "not stopped".
 */
package com.calroro.printservice;

public class StopWatch {

    private long mStartTime = 0;
    private long mEndTime = 0;

    public boolean isRunning() {
        return 0 != mStartTime && 0 == mEndTime;
    }

    /**
     * Integer division truncates, so 1,999,999 ns reads as 1 ms.
     */
    public long elapsedMilliseconds() {
        return elapsedNanoseconds() / 1000000;
    }

    public long elapsedMicroseconds() {
        return elapsedNanoseconds() / 1000;
    }

    public long elapsedNanoseconds() {
        // While running, the time so far.
        return (isRunning() ? System.nanoTime() : mEndTime) - mStartTime;
    }

    public void start() {
        mStartTime = System.nanoTime();
        mEndTime = 0;
    }

    public void stop() {
        mEndTime = System.nanoTime();
    }
}
