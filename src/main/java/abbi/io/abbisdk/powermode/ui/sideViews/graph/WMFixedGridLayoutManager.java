package abbi.io.abbisdk.powermode.ui.sideViews.graph;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Vertical grid with a fixed number of columns, set once the step map's column count is known.
 */
public class WMFixedGridLayoutManager extends GridLayoutManager {

    // GridLayoutManager does not use the context; the span count starts at 1.
    public WMFixedGridLayoutManager() {
        super(null, 1);
    }

    public void setColumnCount(int columnCount) {
        // GridLayoutManager rejects a count below 1 and lays the grid out again with the new
        // count.
        setSpanCount(columnCount);
    }
}
