package com.google.android.gms.internal.ads;

import java.util.ArrayList;

/**
 * The app's frame-rate counter (kind 4): b(time) records one frame, f() drops records older than
 * one second, c() gives the frames per second over that second. B holds the record times, z counts
 * all records and A is the last record time; reset() clears all three. Every member synchronizes
 * on the counter, as callers that clear the fields themselves do.
 */
public final class ma_2 {
    public static final long WINDOW_MS = 1000L;
    public final int kind;
    public ArrayList<Long> B = new ArrayList<>();
    public long z;
    public long A;

    public ma_2(int kind) {
        this.kind = kind;
    }

    public final synchronized void b(long time) {
        B.add(time);
        z++;
        A = time;
    }

    public final synchronized void f() {
        long oldest = System.currentTimeMillis() - WINDOW_MS;
        while (!B.isEmpty() && B.get(0) < oldest) {
            B.remove(0);
        }
    }

    public final synchronized double c() {
        return B.size() * 1000.0 / WINDOW_MS;
    }

    public final synchronized void reset() {
        B.clear();
        z = 0L;
        A = 0L;
    }
}
