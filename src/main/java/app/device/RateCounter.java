package app.device;

import java.util.ArrayList;

/**
 * The app's frame-rate counter (kind 4): record(time) records one frame, trim() drops records older than
 * one second, rate() gives the frames per second over that second. times holds the record times, count counts
 * all records and lastTime is the last record time; reset() clears all three. Every member synchronizes
 * on the counter.
 */
public final class RateCounter {
    public static final long WINDOW_MS = 1000L;
    public final int kind;
    public ArrayList<Long> times = new ArrayList<>();
    public long count;
    public long lastTime;

    public RateCounter(int kind) {
        this.kind = kind;
    }

    public final synchronized void record(long time) {
        times.add(time);
        count++;
        lastTime = time;
    }

    public final synchronized void trim() {
        long oldest = System.currentTimeMillis() - WINDOW_MS;
        while (!times.isEmpty() && times.get(0) < oldest) {
            times.remove(0);
        }
    }

    public final synchronized double rate() {
        return times.size() * 1000.0 / WINDOW_MS;
    }

    public final synchronized void reset() {
        times.clear();
        count = 0L;
        lastTime = 0L;
    }
}
