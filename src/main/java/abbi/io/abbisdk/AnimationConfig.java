/*
 * Holds an animation's type and direction, read from JSON with 0 for any missing or non-integer
 * key; the no-argument constructor leaves both at 0.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class AnimationConfig {

    public int type;
    public int direction;

    public AnimationConfig() {
        this.type = 0;
    }

    public AnimationConfig(JSONObject config) {
        this.type = config.optInt("type", 0);
        this.direction = config.optInt("direction", 0);
        // duration is read but not kept
        config.optInt("duration", 300);
    }

    public int getDirection() {
        return direction;
    }

    public int getType() {
        return type;
    }
}
