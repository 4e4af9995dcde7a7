/*
 * Abstract overlay panel that lays out a walkthrough promotion's steps as a grid in a RecyclerView
 * and reacts to taps on those steps. The constructor preloads step icons and calls bindPromotion.
 * That method casts the promotion to WalkthroughPromotion, builds the FlowLayout model and
 * GridAdapter, and has buildLayout replace contentLayout's children with the recycler. For layout
 * type 0 the recycler is wrapped in a SwipeRefreshLayout unless the promotion is of start type.
 * Taps reach onStepSelected, which compares the tapped cell with selectedItem and either hides the
 * panel and reports to listener3 or reports a new selection to the subclass. Subclasses supply
 * getLayoutType and onSelectionChanged. gridData, adapter and recyclerView are shared by all
 * methods, and each method checks them for null before use.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.sideViews.graph.WMFixedGridLayoutManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.Set;

public abstract class PromotionOverlay2 extends OverlayPanelView implements StepNodeView.OnStepSelectedListener {
    /**
     * Grid model holding step positions, the active step and the current selection; the adapter
     * draws from it.
     */
    public FlowLayout gridData;
    public GridAdapter adapter;
    public WMPromotionObject promotion;
    /**
     * Cell chosen by the previous tap; it is null after show, after a deselect, or after a tap on
     * an unlocked cell.
     */
    public OverlayStyle selectedItem;
    public RecyclerView recyclerView;
    /**
     * Written on ACTION_DOWN by the recycler's touch listener and read on ACTION_UP to detect a
     * short tap.
     */
    public long lastTouchTime;
    public Point lastTouchPoint;
    public PromotionListener listener3;
    public SwipeRefreshLayout swipeRefresh;
    public boolean isInteractive;
    /**
     * Running sum of vertical scroll deltas in pixels, seeded in buildLayout; it decides whether
     * the divider is shown.
     */
    public int scrollOffset;

    public interface PromotionListener extends OverlayPanelView.DismissListener {
        void onItemClicked(Integer uid);

        void onItemHighlighted(Integer uid);
    }

    /**
     * loadImages runs before bindPromotion, so icon downloads start before the adapter first draws
     * cells.
     */
    public PromotionOverlay2(Context context, WMPromotionObject promotion, PromotionListener listener, boolean interactive) {
        super(context, listener);
        listener3 = listener;
        isInteractive = interactive;
        if (subtitleView != null) {
            subtitleView.setText(promotion.getName());
        }
        loadImages();
        bindPromotion(context, promotion);
    }

    public abstract void onSelectionChanged(int level, String title);

    /**
     * this.promotion is assigned before the cast. A non-walkthrough promotion throws
     * ClassCastException here, which is logged, leaving gridData and adapter as they were and
     * skipping buildLayout.
     */
    public final void bindPromotion(Context context, WMPromotionObject promotion) {
        try {
            this.promotion = promotion;
            WalkthroughPromotion wtPromotion = (WalkthroughPromotion) promotion;
            Integer name = wtPromotion.getInitialStepId();
            gridData = new FlowLayout(wtPromotion.getStepsById(), name,
                getLayoutType(), wtPromotion.getPromotionEventsData().isStartType());
            gridData.setActiveStep(wtPromotion.getCurrentStepId());
            adapter = new GridAdapter(context, gridData, this, isInteractive);
            // build layout for the gui
            buildLayout(context);
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    /**
     * Handles a tap at a grid point, or a null point from the short-tap listener to clear the
     * selection.
     */
    @Override
    public void onStepSelected(Point point) {
        if (gridData == null) {
            return;
        }
        // find item and check
        OverlayStyle nodeItem = gridData.getNodeCell(point);
        // Only locked cells can be selected; a tap on an unlocked cell is handled exactly like an
        // empty tap, with both point and node cleared.
        if (nodeItem != null && !nodeItem.isLocked()) {
            point = null;
            nodeItem = null;
        }
        if (nodeItem != null) {
            // A second tap on the already selected cell acts on it; a first tap only selects it.
            if (nodeItem == selectedItem) {
                if (listener3 != null) {
                    // A current, standard-type cell in interactive mode is highlighted with
                    // hideAnimated(false); any other cell is reported as clicked with
                    // hideAnimated(true). In both cases the cell's priority is passed as the id.
                    if (selectedItem.isCurrent() && selectedItem.isStandardType() && isInteractive) {
                        hideAnimated(false);
                        listener3.onItemHighlighted(selectedItem.getPriority());
                    } else {
                        hideAnimated(true);
                        listener3.onItemClicked(selectedItem.getPriority());
                    }
                }
            } else {
                onSelectionChanged(nodeItem.getLevel(), nodeItem.getTitle());
            }
        } else {
            onSelectionChanged(-1, null);
        }
        // Recorded after the decision so that the next tap compares against this one.
        selectedItem = nodeItem;

        // Returns the adapter positions of the previously and newly selected cells, so only those
        // two items are redrawn.
        Set<Integer> prevAndNew = gridData.updateSelection(point);
        if (adapter != null) {
            for (Integer item : prevAndNew) {
                adapter.notifyItemChanged(item);
            }
        }
    }

    public void onItemClicked(final Integer stepId) {
        // A null id is ignored. The update is posted to the main looper, so this method may be
        // called from any thread.
        if (stepId == null) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (gridData != null && adapter != null) {
                        gridData.setActiveStep(stepId);
                        adapter.notifyDataSetChanged();
                        // Scrolls after the data set change so the list moves to the newly active
                        // step's cell.
                        Point item = gridData.getPosition(stepId);
                        scrollTo(item);
                    }

                } catch (Exception ex) {
                    WalkMeLog.error(ex.getMessage());
                }
            }
        });
    }

    public void updateItemState(Integer itemId, int state) {
        if (gridData != null) {
            // Any state change redraws the whole grid rather than a single item.
            gridData.setStepState(itemId, state);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public final void loadImage(String url, ImageView imageView) {
        AssetsCache.getInstance().loadImage(url, imageView);
    }

    @Override
    public void show() {
        super.show();
        // Each time the panel is shown, any leftover selection from an earlier viewing is cleared.
        if (gridData != null && adapter != null) {
            // reset all selected
            gridData.updateSelection((Point) null);
            adapter.notifyDataSetChanged();
        }
        selectedItem = null;
    }

    /**
     * Adds, on top of whatever contentLayout already holds, a 160dp circle placed 100dp from the
     * top and a green header 6dp from the top. It then picks the circle's image by promotion
     * class. Nothing is added when contentLayout is null.
     */
    public final void showConnectedCampaign(Context context, WMPromotionObject connectedPromotion) {
        if (contentLayout == null) {
            return;
        }
        // circle
        ImageView circle = new ImageView(context);
        // A unique id is needed so that the walkthrough step label can be placed BELOW the circle.
        circle.setId(nextId++);
        RelativeLayout.LayoutParams circleLayout = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(160), ViewUtils2.dpToPx(160));
        circleLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        circleLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        circleLayout.topMargin = ViewUtils2.dpToPx(100);
        contentLayout.addView(circle, circleLayout);
        // connected text
        TextView connectedToView = new TextView(context);
        connectedToView.setGravity(Gravity.CENTER_HORIZONTAL);
        connectedToView.setTextColor(Color.parseColor("#01b768"));
        connectedToView.setTextSize(14);
        connectedToView.setText(String.format("CONNECTED CAMPAIGN:\n%s", connectedPromotion.getName()));
        RelativeLayout.LayoutParams connectedToParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        connectedToParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        connectedToParams.topMargin = ViewUtils2.dpToPx(6);
        contentLayout.addView(connectedToView, connectedToParams);
        // image set according to type
        PromotionClass type = connectedPromotion.getCls();
        // With a null class, only the circle without an image and the header are added.
        if (type != null) {
            switch (type) {
                case PROMOTION: {
                    loadImage(ImageUrls.connectedShoutoutBg, circle);
                }
                break;
                case WALKTHROUGH: {
                    loadImage(ImageUrls.connectedWtBg, circle);
                    WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) connectedPromotion;
                    // STEP x of y
                    TextView stepsView = new TextView(context);
                    // The step id is zero-based, so 2 shows as "STEP 3 of ...". getStepCount() is
                    // used as the step total.
                    stepsView.setText(String.format("STEP %d of %d", walkthroughPromotion.getCurrentStepId() + 1, walkthroughPromotion.getStepCount()));
                    stepsView.setTextColor(Color.parseColor("#202225"));
                    stepsView.setTextSize(15);
                    stepsView.setGravity(Gravity.CENTER_HORIZONTAL);
                    RelativeLayout.LayoutParams stepsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(24));
                    stepsParams.addRule(RelativeLayout.BELOW, circle.getId());
                    stepsParams.topMargin = ViewUtils2.dpToPx(24);
                    contentLayout.addView(stepsView, stepsParams);
                }
                break;
                case LAUNCHER: {
                    loadImage(ImageUrls.connectedLauncherBg, circle);
                }
                break;
                // Native surveys fall through to the survey image.
                case NATIVE_SURVEY:
                case SURVEY: {
                    loadImage(ImageUrls.connectedSurveyBg, circle);
                }
                break;
                case SWT: {
                    loadImage(ImageUrls.connectedSwtBg, circle);
                    // For SWT the connected header is hidden and only the circle remains.
                    connectedToView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Converts a grid cell to a row-major adapter position; for example, with 3 columns the cell
     * x=1, y=2 maps to 2*3+1 = 7.
     */
    public final void scrollTo(Point item) {
        if (item == null || recyclerView == null || gridData == null) {
            return;
        }
        int columns = gridData.getColumns();
        int scrollToPosition = (item.y * columns) + item.x;
        recyclerView.smoothScrollToPosition(scrollToPosition);
    }

    /**
     * The rebuild waits for the next layout change of contentLayout so it uses the new size. The
     * listener removes itself, so each updateLayout call rebuilds exactly once.
     */
    @Override
    public void updateLayout() {
        super.updateLayout();
        // rebuild layout
        if (contentLayout != null) {
            contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (contentLayout != null) {
                        contentLayout.removeOnLayoutChangeListener(this);
                    }
                    buildLayout(getContext());
                }
            });
        }
    }

    /**
     * Each column is 152dp wide, and the grid is centred inside 86% of the window width. For
     * example, if dpToPx(3*152) gives 912px on a 1200px window, the target is 1032px and the side
     * padding is (1032-912)/2 = 60px. When the grid is at least as wide as the target, the padding
     * is 15dp.
     */
    public final void updatePadding() {
        if (recyclerView == null || gridData == null) {
            return;
        }
        Point screenSize = ViewUtils2.getWindowSize();
        int columns = gridData.getColumns();
        int totalWidth = ViewUtils2.dpToPx(columns * 152);
        float desiredWidth = screenSize.x * 0.86f;
        int paddingX;
        if (totalWidth < desiredWidth) {
            paddingX = ((int) desiredWidth - totalWidth) / 2;
        } else {
            paddingX = ViewUtils2.dpToPx(15);
        }
        recyclerView.setPadding(paddingX, 0, paddingX, 0);
    }

    /**
     * All children of contentLayout are removed first. With no promotion, the panel is left empty.
     */
    public final void buildLayout(Context context) {
        try {
            clearViews();
            if (promotion == null) {
                return;
            }
            WMFixedGridLayoutManager layoutManager = new WMFixedGridLayoutManager();
            // Without gridData, the layout manager keeps its default column count.
            if (gridData != null) {
                layoutManager.setColumnCount(gridData.getColumns());
            }
            recyclerView = new RecyclerView(context);
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
            recyclerView.setLayoutManager(layoutManager);
            // The decoration receives the campaign revision id; setConnectedPromotion later
            // replaces its title with the connected promotion's name.
            recyclerView.addItemDecoration(new WalkThruItemDecoration(promotion != null ? promotion.getCampaignRevisionId() : ""));
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Seeding layout type 0 with 40dp means that only about 40dp more of downward scroll
            // reaches the 80dp divider threshold.
            scrollOffset = ViewUtils2.dpToPx(getLayoutType() == 0 ? 40 : 0);
            // refresh and recycle view
            RelativeLayout.LayoutParams recyclerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            recyclerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            recyclerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ViewGroup resultView = recyclerView;
            int offset = 0;
            // Layout type 0 pulls the list up by 70dp and other types by 108dp, through the
            // negative top margin applied below.
            if (getLayoutType() == 0) {
                offset = ViewUtils2.dpToPx(70);
                // Start-type promotions get the bare recycler without pull-to-refresh.
                boolean disableRefresh = promotion.getPromotionEventsData().isStartType();
                if (!disableRefresh) {
                    try {
                        swipeRefresh = new SwipeRefreshLayout(context);
                        swipeRefresh.addView(recyclerView, recyclerParams);
                        try {
                            // hide circle icon
                            Field field = swipeRefresh.getClass().getDeclaredField("mCircleView");
                            field.setAccessible(true);
                            ImageView circleView = (ImageView) field.get(swipeRefresh);
                            circleView.setAlpha(0.0f);
                        } catch (Exception ex) {
                            WalkMeLog.error(ex.getMessage());
                        }
                        // Pulling down does not reload anything; it only collapses the refresh
                        // area through hideRefreshView.
                        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                // hide
                                hideRefreshView();
                            }
                        });
                        // resultView is switched only after every step above has succeeded.
                        // Otherwise the catch leaves the bare recycler as the view that is added.
                        resultView = swipeRefresh;
                    } catch (Throwable ex) {
                        WalkMeLog.error("failed to show revision id " + ex.getMessage());
                    }
                }
                // A fresh params object is needed because the previous one was given to
                // swipeRefresh.addView; this one is used to place resultView in contentLayout.
                recyclerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                recyclerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                recyclerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                offset = ViewUtils2.dpToPx(108);
            }
            // The negative margin draws the list upward, above the content layout's top edge.
            recyclerParams.topMargin = -offset;
            // add recycler
            if (contentLayout != null) {
                contentLayout.addView(resultView, recyclerParams);
            }

            // adjust padding from sides
            updatePadding();

            // A release within 500ms that has moved less than 100px on each axis counts as a tap
            // and calls onStepSelected(null) to clear the selection.
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lastTouchTime = System.currentTimeMillis();
                        lastTouchPoint = new Point((int) event.getX(), (int) event.getY());
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        long touchDelta = System.currentTimeMillis() - lastTouchTime;
                        if (touchDelta < 500 && lastTouchPoint != null) {
                            int dx = Math.abs((int) event.getX() - lastTouchPoint.x);
                            int dy = Math.abs((int) event.getY() - lastTouchPoint.y);
                            // touch happened at the same point
                            if (dx < 100 && dy < 100) {
                                // pass null point to simulate deselect
                                onStepSelected(null);
                            }
                        }
                    }
                    // Returning false leaves the event to the recycler's own handling, so
                    // scrolling still works.
                    return false;
                }
            });
            // divider visibility
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // For example, with layout type 0 the offset starts at 40dp; after just over
                    // 40dp of net downward scroll it passes 80dp and the divider appears, and
                    // scrolling back below that hides it again.
                    scrollOffset += dy;
                    setDividerVisible(scrollOffset > ViewUtils2.dpToPx(getLayoutType() == 0 ? 80 : 0));
                }
            });
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    public final void clearViews() {
        if (contentLayout != null && contentLayout.getChildCount() > 0) {
            contentLayout.removeAllViews();
        }
        // Nulling both fields makes scrollTo and updatePadding do nothing until buildLayout
        // creates a new recycler.
        swipeRefresh = null;
        recyclerView = null;
    }

    public abstract int getLayoutType();

    public final void loadImages() {
        // preload some images for cache
        AssetsCache.getInstance().loadImage(ImageUrls.splitOutlinedIcon, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.autoStepIcon, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.capturePendingStepIcon, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.pendingStepIcon, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.popupStepIcon, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.recaptureStepIcon, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.waitforStepIcon, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.stepIcon, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.wdataStepIcon, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.gotoStepIcon, (ImageView) null);
    }

    public final void hideRefreshView() {
        if (swipeRefresh != null) {
            try {
                // On every animation frame the top margin is set to -30dp, moving the refresh area
                // up over 200ms.
                Animation toTop = new Animation() {
                    @Override
                    public void applyTransformation(float interpolatedTime, Transformation t) {
                        if (swipeRefresh != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();
                            params.topMargin = -ViewUtils2.dpToPx(30);
                            swipeRefresh.setLayoutParams(params);
                        }
                    }
                };
                toTop.setDuration(200);
                swipeRefresh.setAnimation(toTop);
                swipeRefresh.setRefreshing(false);
                // Disabling the layout prevents further pulls, so the refresh gesture can be used
                // only once per build.
                swipeRefresh.setEnabled(false);
            } catch (Exception ex) {
                WalkMeLog.error(ex.getMessage());
            }
        }
    }

    public void setConnectedPromotion(final WMPromotionObject promotion) {
        if (promotion == null) {
            return;
        }
        // The grid is cleared first. For any class other than SWT it is not rebuilt, so
        // recyclerView stays null and only the connected content is shown.
        clearViews();
        PromotionClass type = promotion.getCls();
        // A null class leaves the panel empty after clearViews.
        if (type != null) {
            switch (type) {
                case SWT:
                    // reload
                    bindPromotion(getContext(), promotion);
                    // After bindPromotion, whose buildLayout clears contentLayout; the transparent
                    // grid is brought back over the campaign image below.
                    showConnectedCampaign(getContext(), promotion);
                    // set for stripe
                    if (recyclerView != null && recyclerView.getItemDecorationCount() > 0) {
                        ((WalkThruItemDecoration) recyclerView.getItemDecorationAt(0)).setTitle(promotion.getName());
                        // A transparent background lets the campaign image behind the grid show
                        // through.
                        recyclerView.setBackgroundColor(Color.TRANSPARENT);
                        (swipeRefresh != null ? swipeRefresh : recyclerView).bringToFront();
                    }
                    break;
                default:
                    showConnectedCampaign(getContext(), promotion);
                    break;
            }
        }
    }


}
