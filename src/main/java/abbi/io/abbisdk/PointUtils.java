package abbi.io.abbisdk;

import android.graphics.Point;

public class PointUtils {

    /**
     * True when both points are null or have the same coordinates.
     */
    public static boolean areEqual(Point first, Point second) {
        // A null point and a non-null point are never equal; Point.equals compares x and y.
        return first == null ? second == null : first.equals(second);
    }
}
