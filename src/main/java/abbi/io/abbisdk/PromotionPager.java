/*
 * Shows the slides of a carousel step in a ViewPager, tracking the current page, the previous page
 * and how many times each page has been shown. Page changes arrive from swipes through
 * onPageScrolled and from navigation button broadcasts through onBroadcastEvent. Both paths report
 * the page being left to the CTA listener and update the counts and dot indicators. They then call
 * notifyPageSelected, which stores the page on the carousel step and reports the new one. When
 * indicators are enabled, a TabLayout of dots is added to the parent once the pager is attached.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PromotionPager extends ViewPager implements EventBroadcaster.EventListener, ViewPager.OnPageChangeListener, PromotionCallbacks {

    public Boolean touchEnabled;
    public String layoutDirection;
    public WeakReference<CarouselStep> parentRef;
    public TabLayout tabLayout;
    public Boolean tabsEnabled;
    public Integer currentPage;
    /**
     * Stays -1 until the first page change, meaning no page has been left yet.
     */
    public Integer previousPage = -1;
    /**
     * Holds one view count per slide, indexed by page, and is sized once from the carousel's
     * widgets during construction.
     */
    public ArrayList<Integer> pageViewCounts;
    public Integer indicatorColor;
    public int startPage;
    public Listener ctaListener;

    public PromotionPager(Context context, String layoutDir, CarouselStep carouselPromo, final PromotionCallbacks.Listener listener) {
        super(context);

        // The carousel step is held weakly, so notifyPageSelected checks it before use.
        parentRef = new WeakReference<>(carouselPromo);
        layoutDirection = layoutDir;
        touchEnabled = carouselPromo.isSwipeEnabled();
        int slidesCount = carouselPromo.getWidgets() != null ? carouselPromo.getWidgets().size() : 0;

        pageViewCounts = new ArrayList<>();
        // init page view counts with 0
        for (int i = 0; i < slidesCount; i++) {
            pageViewCounts.add(i, 0);
        }

        currentPage = 0;

        //subscribe to left/right arrow clicks
        EventBroadcaster.getInstance().register(this, "walkme.sdk.NAVIGATE_BUTTON_PRESSED");

        //update first page views
        if (!pageViewCounts.isEmpty()) {
            // The first page counts as viewed once, because it is shown when the carousel opens.
            pageViewCounts.set(currentPage, 1);
        }
        tabsEnabled = carouselPromo.isShowIndicators();
        indicatorColor = carouselPromo.getIndicatorColor();

        startPage = carouselPromo.getPageIndex();
        // The listener is set before notifyPageSelected, so the initial page is reported to it.
        if (listener != null) {
            setCtaListener(listener);
        }
        notifyPageSelected();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Jumps to the carousel's saved page index.
        setCurrentItem(startPage);
        if (layoutDirection != null && layoutDirection.equals("rtl")) {
            // Mirrors the pager for right-to-left layouts. The dots are mirrored too, so their
            // order matches.
            setRotationY(180);
        }

        try {
            if (tabsEnabled) {
                // The parent must be a RelativeLayout. Any failure here is caught and logged, and
                // the pager then works without dots.
                RelativeLayout tabContainerView = (RelativeLayout) getParent();
                TabLayout tabLayout = new TabLayout(getContext());
                tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
                tabLayout.setSelectedTabIndicatorHeight(0);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils2.dpToPx(18));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                tabContainerView.addView(tabLayout, params);
                // setupWithViewPager creates one tab per page, and setTabLayout then styles each
                // tab as a dot.
                tabLayout.setupWithViewPager(this, true);
                if (layoutDirection != null && layoutDirection.equals("rtl")) {
                    tabLayout.setRotationY(180);
                }
                setTabLayout(tabLayout);
            }
        } catch (Throwable e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public void setCtaListener(final PromotionCallbacks.Listener ctaListener) {
        this.ctaListener = ctaListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping disabled, the pager neither intercepts nor consumes touches, so they go to
        // its children.
        return touchEnabled ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchEnabled ? super.onTouchEvent(ev) : false;
    }

    /**
     * Reports the current page, the previous page and the current page's view count. Callers
     * invoke it before moving, so it describes the page being left.
     */
    public final void reportSelection() {
        if (ctaListener != null) {
            ctaListener.onValueChanged(currentPage, previousPage, pageViewCounts.get(currentPage));
        }
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPx) {
        super.onPageScrolled(position, offset, offsetPx);
        try {
            // Only a fully settled scroll onto a page other than currentPage counts as a change.
            // For example, moving from page 0 (count 1) to page 1 reports 0, -1 and 1, then sets
            // previous to 0, current to 1 and counts[1] to 1.
            if (position == currentPage) {
                return;
            }

            //do it only if handover finished
            if (offset != 0.0f) {
                return;
            }

            updateTabAlpha(position);
            reportSelection();

            previousPage = currentPage;
            currentPage = position;
            pageViewCounts.set(currentPage, pageViewCounts.get(currentPage) + 1);

            notifyPageSelected();
        } catch (Exception e) {
            WalkMeLog.printException(e);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    public String getPromotionId() {
        return "";
    }

    @Override
    public long getCtaId() {
        return 0L;
    }

    @Override
    public String getCta() {
        return "";
    }

    public void setTabLayout(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
        // The dots are styled with index 0 selected, whatever page is currently shown.
        setTabLayoutIndicator(0);
    }

    private void setTabLayoutIndicator(int currentItem) {
        try {
            if (tabsEnabled && tabLayout != null) {
                // Selected and unselected dots share the same tint and differ only in alpha, 1
                // versus 0.4.
                ShapeDrawable circle = new ShapeDrawable(new OvalShape());
                ShapeDrawable opacityCircle = new ShapeDrawable(new OvalShape());
                if (indicatorColor != null) {
                    circle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                    opacityCircle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                }

                // The first child of the TabLayout is taken as the strip that holds one view per
                // tab.
                ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
                for (int i = 0; i < tabs.getChildCount(); i++) {

                    View tab = tabs.getChildAt(i);
                    // Each dot is 8dp square with a 4dp margin on every side.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewUtils2.dpToPx(8), ViewUtils2.dpToPx(8));
                    layoutParams.setMargins(ViewUtils2.dpToPx(4), ViewUtils2.dpToPx(4), ViewUtils2.dpToPx(4), ViewUtils2.dpToPx(4));

                    tab.setLayoutParams(layoutParams);

                    if (currentItem == i) {
                        tab.setAlpha(1);
                        tab.setBackground(circle);
                    } else {
                        tab.setAlpha((float) 0.4);
                        tab.setBackground(opacityCircle);
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Cant draw tab layout indicators");
        }
    }

    /**
     * Changes only alpha and leaves the dot drawables from setTabLayoutIndicator in place.
     */
    public final void updateTabAlpha(int position) {
        try {
            if (tabsEnabled && tabLayout != null) {
                ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
                for (int i = 0; i < tabs.getChildCount(); i++) {
                    View tab = tabs.getChildAt(i);
                    if (position == i) {
                        tab.setAlpha(1);
                    } else {
                        tab.setAlpha((float) 0.4);
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Cant update tab layout indicators");
        }
    }

    public final void notifyPageSelected() {
        if (parentRef.get() != null) {
            parentRef.get().setPageIndex(currentPage);
        }

        if (ctaListener != null) {
            // The count falls back to 0 when currentPage lies outside the counts list, for example
            // in a carousel with no slides.
            ctaListener.onFieldChanged(currentPage, previousPage, currentPage < pageViewCounts.size() ? pageViewCounts.get(currentPage) : 0);
        }
    }

    @Override
    public void onBroadcastEvent(final String event, final Bundle extras) {
        try {
            if (event.equals("walkme.sdk.NAVIGATE_BUTTON_PRESSED")) {
                // The page being left is reported before the move, as it is for swipes.
                reportSelection();

                previousPage = currentPage;
                // The page change is posted to the main looper so that the view work runs on the
                // UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // "Previous" steps back one page and any other value steps forward.
                            // Missing extras, or a missing "Slide" entry, throw here and are
                            // logged.
                            setCurrentItem(extras.getString("Slide").equals("Previous") ? getCurrentItem() - 1 : getCurrentItem() + 1);
                            // currentPage is read back from the pager after the move. Because it
                            // is set here, the later settled scroll onto this page returns early
                            // in onPageScrolled, so the view is counted only once.
                            currentPage = getCurrentItem();
                            updateTabIndicators(PromotionPager.this, currentPage);
                            pageViewCounts.set(currentPage, pageViewCounts.get(currentPage) + 1);
                            refreshPage(PromotionPager.this);
                        } catch (Exception e) {
                            WalkMeLog.error(e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * These static wrappers forward to the instance fields and methods of the given pager.
     */
    public static void updateTabIndicators(PromotionPager carouselPagerView, int currentPage) {
        carouselPagerView.updateTabAlpha(currentPage);
    }

    public static Integer getCurrentPage(PromotionPager carouselPagerView) {
        return carouselPagerView.currentPage;
    }

    public static ArrayList getPageViewCounts(PromotionPager carouselPagerView) {
        return carouselPagerView.pageViewCounts;
    }

    public static Integer setCurrentPage(PromotionPager carouselPagerView, Integer currentPage) {
        return carouselPagerView.currentPage = currentPage;
    }

    public static void refreshPage(PromotionPager carouselPagerView) {
        carouselPagerView.notifyPageSelected();
    }
}
