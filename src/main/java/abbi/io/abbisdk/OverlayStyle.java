/*
 * Holds the display state of one overlay item, with public fields set mostly by the constructor
 * and changed later through setters. Level, locked and selected are not constructor arguments, so
 * they start at 0 or false until their setters run. Several getters return a field under a
 * different name: the icon key is the label, the status is the color index, the grid position is
 * position2, isModified is clickable, hasArrow is expanded, and isAutoChoose is hidden.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

public class OverlayStyle extends LayoutPosition {
    public String title;
    public boolean active;
    public boolean clickable;
    public boolean selected;
    public boolean dismissable;
    public Point position2;
    public Integer priority;
    public int colorIndex;
    public int type;
    public int level;
    public boolean locked;
    public boolean hidden;
    public String label;
    public boolean expanded;

    public OverlayStyle(int type, String title, boolean active, boolean clickable, Point p2, Integer priority, int colorIndex, boolean hidden, String label, boolean dismissable, boolean expanded) {
        this.type = type;
        this.title = title;
        this.active = active;
        this.clickable = clickable;
        this.position2 = p2;
        this.priority = priority;
        this.colorIndex = colorIndex;
        this.hidden = hidden;
        this.label = label;
        this.dismissable = dismissable;
        this.expanded = expanded;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getIconKey() {
        return label;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Only color indexes 0 and 1 map to a fixed hex color string; any other index returns null.
     */
    public String getColor() {
        switch (colorIndex) {
            case 0:
                return "#01b768";
            case 1:
                return "#c479a0";
        }
        return null;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getStatus() {
        return colorIndex;
    }

    public Point getGridPosition() {
        return position2;
    }

    public Integer getPriority() {
        return priority;
    }

    public int getLevel() {
        return level;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean hasArrow() {
        return expanded;
    }

    public boolean isModified() {
        return clickable;
    }

    /**
     * Only types 6, 0 and 1 count as standard; every other type value returns false.
     */
    public boolean isStandardType() {
        return type == 6 || type == 0 || type == 1;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isDismissable() {
        return dismissable;
    }

    public boolean isCurrent() {
        return active;
    }

    public boolean isAutoChoose() {
        return hidden;
    }
}
