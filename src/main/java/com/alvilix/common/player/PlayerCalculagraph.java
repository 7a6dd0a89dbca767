/*
 * Measures elapsed milliseconds over start and stop intervals. Each reading is System.nanoTime
 * divided by one million; stop folds the open interval into accumulatedTime, and getTotalTime adds
 * it while running.
 */
package com.alvilix.common.player;

public class PlayerCalculagraph {
    public long accumulatedTime = 0;
    public long startTime = 0;
    public boolean running = false;

    public long getTotalTime() {
        long time = accumulatedTime;
        if (running) {
            long sysTime = System.nanoTime() / 1000000;
            time += (sysTime - startTime);
        }
        return time;
    }

    public boolean isStarted() {
        return running;
    }

    /**
     * Sets the base total to initTime and halts timing without adding the open interval, so time
     * since start is dropped.
     */
    public void reset(long initTime) {
        accumulatedTime = initTime;
        startTime = 0;
        running = false;
    }

    public void start() {
        if (false == running) {
            running = true;
            startTime = System.nanoTime() / 1000000;
        }
    }

    public void stop() {
        if (running) {
            long sysTime = System.nanoTime() / 1000000;
            accumulatedTime += (sysTime - startTime);
            running = false;
        }
    }
}
