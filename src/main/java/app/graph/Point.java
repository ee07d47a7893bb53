package app.graph;

/**
 * One graph sample: a time in ms and the value at that time.
 */
public final class Point {
    public long time;
    public float value;

    public Point() {
    }

    public Point(long time, float value) {
        this.time = time;
        this.value = value;
    }
}
