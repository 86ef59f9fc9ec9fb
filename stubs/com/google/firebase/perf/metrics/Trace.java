package com.google.firebase.perf.metrics;

/** Stand-in for a Firebase Performance trace: start and stop report nothing. */
public class Trace {
    public void start() {
    }

    public void stop() {
    }
}
