/*
 * Stores a layout position string, merging a new value with the previous one when the pair is
 * horizontal plus left or right.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

public class LayoutPosition {
    public String position;

    public String getPosition() {
        return this.position;
    }

    /**
     * Order does not matter: left then horizontal, or horizontal then left, both give
     * left_horizontal. Any other pair simply replaces the value, so a later right after
     * left_horizontal gives right, and the first call just stores its argument.
     */
    public void setPosition(String position) {
        String result = position;
        if (this.position != null) {
            List<String> positions = new ArrayList<>();
            positions.add(this.position);
            positions.add(position);
            if (positions.contains("horizontal") && positions.contains("left")) {
                result = "left_horizontal";
            } else if (positions.contains("horizontal") && positions.contains("right")) {
                result = "right_horizontal";
            }
        }
        this.position = result;
    }
}
