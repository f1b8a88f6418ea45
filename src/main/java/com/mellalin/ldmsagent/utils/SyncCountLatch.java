package com.mellalin.ldmsagent.utils;

import java.util.concurrent.TimeUnit;

/**
 * The count has no bounds and may go below zero; reads and updates are synchronized.
 */
public class SyncCountLatch {
    private int count = 0;

    public SyncCountLatch() { }

    public SyncCountLatch(int countNum) {
        count = countNum;
    }

    public int getCount() {
        synchronized (this) {
            return count;
        }
    }

    public void countUp() {
        synchronized (this) {
            count++;
        }
    }

    public void countDown() {
        synchronized (this) {
            count--;
        }
    }

    /**
     * Wait for all of work done.
     * Default count value is 0.
     */
    public void await() {
        await(0);
    }

    /**
     * Wait until the count is no greater than the given value.
     * @param latchCount int latch Count.
     */
    public void await(int latchCount) {
        // Always waits at least one second, even when the count is already low enough.
        try {
            /*
             * Sleep 1 second before the first check.
             */
            TimeUnit.SECONDS.sleep(1);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // No timeout: returns only once the count is at or below latchCount, noticed up to a
        // second late; interrupts are printed and waiting continues.
        while (getCount() > latchCount) {
            try {
                /*
                 * Poll the count once a second.
                 */
                TimeUnit.SECONDS.sleep(1);


            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
