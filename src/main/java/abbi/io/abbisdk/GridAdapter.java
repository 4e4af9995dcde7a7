/*
 * Maps each adapter position to one cell of the FlowLayout grid and picks the view kind from the
 * cell's class: OverlayStyle cells get a StepNodeView, and other cells get a HotspotButton bound
 * as a LinkCell. RecyclerView creates views per view type and reuses them, so binding checks the
 * holder's view class and casts the cell to match.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter over the cells of a FlowLayout, one item per cell in row-major order (position =
 * y * columns + x, as FlowLayout.toIndex). Node cells show as StepNodeView, link and blank cells
 * as HotspotButton.
 */
public class GridAdapter extends RecyclerView.Adapter<GridAdapter.CellViewHolder> {

    public Context context;
    public FlowLayout gridData;
    public StepNodeView.OnStepSelectedListener listener;
    public boolean previewMode;

    public GridAdapter(Context context, FlowLayout gridData, StepNodeView.OnStepSelectedListener listener, boolean previewMode) {
        this.context = context;
        this.gridData = gridData;
        this.listener = listener;
        this.previewMode = previewMode;
    }

    /**
     * The first array index is the column and the second is the row; for example, with 3 columns,
     * position 7 gives cells[7 % 3][7 / 3], which is cells[1][2].
     */
    public final LayoutPosition getCell(int position) {
        int columns = gridData.getColumns();
        return gridData.getCells()[position % columns][position / columns];
    }

    // 0 = node cell, 1 = link cell
    @Override
    public int getItemViewType(int position) {
        // Every cell that is not an OverlayStyle must be a LinkCell, because onBindViewHolder
        // casts type-1 cells to LinkCell.
        return getCell(position) instanceof OverlayStyle ? 0 : 1;
    }

    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = viewType == 0 ? new StepNodeView(context, listener, previewMode) : new HotspotButton(context, listener);
        return new CellViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CellViewHolder holder, int position) {
        LayoutPosition cell = getCell(position);
        if (holder.itemView instanceof StepNodeView) {
            ((StepNodeView) holder.itemView).setObject((OverlayStyle) cell);
        } else {
            ((HotspotButton) holder.itemView).setCurrentObject((LinkCell) cell);
        }
    }

    @Override
    public int getItemCount() {
        // getCellCount must not exceed the number of columns times the number of rows, or getCell
        // would index past the grid arrays.
        return gridData.getCellCount();
    }

    public static class CellViewHolder extends RecyclerView.ViewHolder {
        public CellViewHolder(View itemView) {
            super(itemView);
        }
    }
}
