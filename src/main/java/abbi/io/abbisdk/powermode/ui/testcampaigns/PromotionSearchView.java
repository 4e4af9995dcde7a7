/*
 * Extends the appcompat SearchView so that, once the base class has collapsed or expanded the
 * action view, the one listener registered for that event is told. Setting a listener replaces the
 * previous one, and null stops the callbacks.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import android.content.Context;

import androidx.appcompat.widget.SearchView;

/**
 * The campaign list's search view; tells when its menu item collapses or expands it.
 */
public class PromotionSearchView extends SearchView {
    private OnSearchViewCollapsedListener collapsedListener;
    private OnSearchViewExpandedListener expandedListener;

    public interface OnSearchViewCollapsedListener {
        void onCollapsed();
    }

    public interface OnSearchViewExpandedListener {
        void onExpanded();
    }

    public PromotionSearchView(Context context) {
        super(context);
    }

    public void setOnSearchViewCollapsedEventListener(OnSearchViewCollapsedListener listener) {
        collapsedListener = listener;
    }

    public void setOnSearchViewExpandedEventListener(OnSearchViewExpandedListener listener) {
        expandedListener = listener;
    }

    @Override
    public void onActionViewCollapsed() {
        // super runs first, so the listener sees the view already in its collapsed state.
        super.onActionViewCollapsed();
        if (collapsedListener != null) {
            collapsedListener.onCollapsed();
        }
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        if (expandedListener != null) {
            expandedListener.onExpanded();
        }
    }
}
