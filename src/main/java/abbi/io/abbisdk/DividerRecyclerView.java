/*
 * Provides a vertically scrolling list that can draw a colored 2-pixel line between consecutive
 * items. The constructor sets a vertical linear layout and tries to enable the vertical scroll
 * bar. When the given config is shown, setDivider adds a DividerDecoration. Its offsets reserve
 * space above every item except the first, and its onDraw paints the line into that space below
 * each visible child except the last.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;

public class DividerRecyclerView extends RecyclerView {

    public DividerRecyclerView(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
        //enable vertical scroll bar
        try {
            // An empty attribute set is passed to View.initializeScrollbars through reflection so
            // a list built in code gets scroll bars. Any failure is only logged, and construction
            // continues.
            TypedArray a = context.getTheme().obtainStyledAttributes(new int[0]);
            Method m = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
            m.invoke(this, a);
            setVerticalScrollBarEnabled(true);
            a.recycle();
        } catch (Throwable e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public void setDivider(BackCoverConfig backCoverConfig) {
        try {
            // Each call with a shown config adds one more decoration, and RecyclerView sums the
            // offsets of all its decorations.
            if (backCoverConfig.isShown()) {
                ShapeDrawable dividerShapeDrawable = new ShapeDrawable(new RectShape());
                dividerShapeDrawable.setIntrinsicHeight(2);
                // A null config, or a color string parseColor cannot read, throws inside the try.
                // The error is logged and no divider is added.
                dividerShapeDrawable.getPaint().setColor(Color.parseColor(backCoverConfig.getColor()));
                addItemDecoration(new DividerDecoration(dividerShapeDrawable));
            }
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    public static class DividerDecoration extends RecyclerView.ItemDecoration {

        public Drawable divider;

        public DividerDecoration(Drawable divider) {
            this.divider = divider;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Only the first adapter item gets position 0, so only it has no top gap. A view whose
            // position is NO_POSITION (-1) still gets the gap.
            int itemPosition = parent.getChildAdapterPosition(view);
            if (itemPosition == 0) {
                return;
            }
            // this part of the code will happen for all but the first element:
            outRect.top = divider.getIntrinsicHeight();
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, State state) {
            int dividerLeft = parent.getPaddingLeft();
            int dividerRight = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            // Stopping at childCount - 1 skips the last visible child, so no line is drawn under
            // it. The line under child i fills the gap reserved above child i + 1. For example,
            // with three visible children, lines are drawn under the first two.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The line starts at the child's bottom plus its bottom margin and spans the list
                // width inside its horizontal padding.
                int dividerTop = child.getBottom() + params.bottomMargin;
                int dividerBottom = dividerTop + divider.getIntrinsicHeight();

                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                divider.draw(canvas);
            }
        }
    }
}
