package app.graph;

import android.graphics.Paint;

import java.util.ArrayList;

import app.ecu.ParameterDescriptor;

/**
 * One line of GraphView: the samples of one parameter, drawn with paint.
 * min/max are the values seen (Float.MAX_VALUE / Float.MIN_VALUE until there is one), minLimit/maxLimit
 * the parameter's own graph range (same "unset" values), axisMin/axisMax the Y axis GraphView draws,
 * startTime/endTime the time span of the points (Long.MAX_VALUE / 0 while there are none).
 */
public final class DataSet {
    public ParameterDescriptor param;
    public ArrayList<Point> points = new ArrayList<>();
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float min = Float.MAX_VALUE;
    public float max = Float.MIN_VALUE;
    public float minLimit = Float.MAX_VALUE;
    public float maxLimit = Float.MIN_VALUE;
    public float axisMin;
    public float axisMax = 1f;
    public long startTime = Long.MAX_VALUE;
    public long endTime;

    /**
     * Sets min/max and startTime/endTime from the points.
     */
    public void recompute() {
        float lo = Float.MAX_VALUE;
        float hi = Float.MIN_VALUE;
        long first = Long.MAX_VALUE;
        long last = 0L;
        for (Point point : points) {
            lo = Math.min(lo, point.value);
            hi = Math.max(hi, point.value);
            first = Math.min(first, point.time);
            last = Math.max(last, point.time);
        }
        min = lo;
        max = hi;
        startTime = first;
        endTime = last;
    }

    /**
     * Sets the Y axis to cover the values seen and the parameter's range; 0..1 while both are unset.
     */
    public void updateScale() {
        float lo = Math.min(min, minLimit);
        float hi = Math.max(max, maxLimit);
        axisMin = lo == Float.MAX_VALUE ? 0f : lo;
        axisMax = hi == Float.MIN_VALUE ? axisMin + 1f : hi;
        if (axisMax <= axisMin)
            axisMax = axisMin + 1f;
    }
}
