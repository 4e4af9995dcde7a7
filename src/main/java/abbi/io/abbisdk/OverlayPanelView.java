/*
 * Builds a slide-in side panel that overlays the current screen. A dim close strip with an X sits
 * on the left, and a white area on the right holds a header card (icon, title, one-line subtitle,
 * hidden back button, divider) above an empty content area. Subclasses supply the icon view and
 * the title text, which createHeader requests while the base constructor runs, so those overrides
 * execute before the subclass's own field initializers. show attaches the panel to the front
 * content group and slides it in from the right; hideAnimated slides it out, removes it when the
 * animation ends and may then notify the DismissListener. The shown flag is set by show, cleared
 * by hideAnimated, and read by the detach listener and the slide-out callback to decide whether to
 * hide, remove or notify.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import java.util.List;

public abstract class OverlayPanelView extends LinearLayout {
    /**
     * The panel's own visibility flag, independent of the view tree; show sets it, hideAnimated
     * clears it, and the detach listener and slide-out callback read it.
     */
    public boolean shown;
    public TextView titleView;
    public TextView subtitleView;
    public ImageButton backButton;
    public ImageView iconView;
    /**
     * When set, updateLayout re-applies createMenu's orientation-dependent sizing to it.
     */
    public LinearLayout menuLayout;
    /**
     * Source of view ids for the RelativeLayout rules; construction gives 1 to the close bar, 2 to
     * the header card, 3 to the icon and 4 to the title, leaving 5.
     */
    public int nextId = 1;
    public DismissListener listener;
    /**
     * Computed from the window size at construction and again in updateLayout; it selects between
     * the landscape and portrait dimensions everywhere below.
     */
    public boolean landscape;
    public RelativeLayout cardLayout;
    public View divider;
    /**
     * White area below the header card that stretches to the bottom of the inner layout, less a
     * 1dp bottom margin.
     */
    public RelativeLayout contentLayout;

    /**
     * The whole build runs inside one try block, so a failure is logged and can leave later fields
     * null; setDividerVisible and updateLayout check for that before use.
     */
    public OverlayPanelView(Context context, DismissListener listener) {
        super(context);

        this.listener = listener;
        setOrientation(HORIZONTAL);
        // Forcing left-to-right keeps the first child, the close bar, on the left, so the panel
        // content sits on the right side it slides in from.
        if (Build.VERSION.SDK_INT >= 17)
            setLayoutDirection(LAYOUT_DIRECTION_LTR);

        setTag("WALKME_VIEW");

        try {
            Point screenSize = ViewUtils2.getWindowSize();

            landscape = screenSize.x > screenSize.y;

            addView(createCloseBar(context));

            cardLayout = createHeader(context);

            // A 1dp grey line along the bottom of the header card, inset 15dp on both sides.
            divider = new View(context);
            divider.setBackgroundColor(Color.parseColor("#7f7f7f"));
            RelativeLayout.LayoutParams depLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(1));
            depLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            depLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            depLayout.leftMargin = ViewUtils2.dpToPx(15);
            depLayout.rightMargin = ViewUtils2.dpToPx(15);
            cardLayout.addView(divider, depLayout);

            setDividerVisible(false);

            RelativeLayout innerLayout = new RelativeLayout(context);
            innerLayout.setBackgroundColor(Color.WHITE);
            LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            // The close bar has weight 1 against this 6.5, so it takes 1/7.5 of the width: on a
            // 1080px wide panel that is 144px for the bar and 936px for the inner layout.
            layoutParams.weight = 6.5f;
            addView(innerLayout, layoutParams);
            innerLayout.addView(cardLayout);

            contentLayout = new RelativeLayout(context);
            contentLayout.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // cardLayout got a non-zero id in createHeader, so BELOW resolves to the header inside
            // the same innerLayout; with ALIGN_PARENT_BOTTOM the content fills the space between
            // them.
            contentParams.addRule(RelativeLayout.BELOW, cardLayout.getId());
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            contentParams.leftMargin = ViewUtils2.dpToPx(0);
            contentParams.bottomMargin = ViewUtils2.dpToPx(1);
            innerLayout.addView(contentLayout, contentParams);

            // Clickable so touches that land on the panel are consumed here rather than reaching
            // the screen beneath.
            setClickable(true);
            // Starting elevation only; show lifts it above the content root's highest elevation
            // when needed.
            ViewCompat.setElevation(this, 10);

            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {

                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // If the panel leaves its window while shown, hide starts a slide-out; the
                    // animation end then finds no parent, so it neither removes the view nor calls
                    // the DismissListener.
                    if (shown)
                        hide();
                }
            });
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    // Slides the panel in from the right screen edge when showing, and back out when hiding.
    public final ObjectAnimator createSlideAnimator(boolean show) {
        try {
            Point size = ViewUtils2.getWindowSize();

            // Showing animates translationX from the window width to 0, hiding from 0 to the
            // window width; on a 1080px window, show moves from 1080 to 0 over 300ms.
            PropertyValuesHolder from = PropertyValuesHolder.ofFloat(TRANSLATION_X, show ? size.x : 0, show ? 0 : size.x);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(this, from);
            anim.setDuration(300);
            anim.setInterpolator(new LinearOutSlowInInterpolator());

            return anim;
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        // Null after a logged failure; both callers check for it and then skip the animation.
        return null;
    }

    /**
     * Called from createHeader during construction; the returned view is placed in a 64dp square
     * slot, given an id and a click handler that hides the panel.
     */
    public abstract ImageView createIconView(Context context);

    /**
     * Plain holder for one menu entry; createMenu reads its three values to build each item.
     */
    public static class MenuItem2 {
        public String label;
        public String iconUrl;
        public View.OnClickListener listener;

        public MenuItem2(String label, String iconUrl, View.OnClickListener listener) {
            this.label = label;
            this.iconUrl = iconUrl;
            this.listener = listener;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public View.OnClickListener getListener() {
            return listener;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Builds a horizontal row with one equal-width item per entry and RelativeLayout params for
     * the current orientation. It does not add the row anywhere, so the caller must place it in a
     * RelativeLayout; an empty list yields an empty row of the same size.
     */
    public LinearLayout createMenu(Context context, List<MenuItem2> items) {
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(HORIZONTAL);

        for (MenuItem2 item : items) {
            menu.addView(createMenuItem(context, item.getLabel(), item.getIconUrl(), item.getListener()));
        }

        RelativeLayout.LayoutParams layoutParams = null;
        if (landscape) {
            // Integer math gives 400 * 600 / 1000 = 240dp wide, so three items get 80dp each;
            // updateLayout repeats these numbers and must stay in step.
            layoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(400 * 600 / 1000), ViewUtils2.dpToPx(64));
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.rightMargin = ViewUtils2.dpToPx(48);
        } else {
            // Portrait: full width, 72dp tall, pinned to the bottom.
            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(72));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        menu.setLayoutParams(layoutParams);
        return menu;
    }

    /**
     * Builds the left strip whose X button hides the panel with canceled set to true, so a
     * completed slide-out notifies the DismissListener; its width comes from weight 1 in the
     * panel's horizontal layout.
     */
    public final RelativeLayout createCloseBar(Context context) {
        RelativeLayout barLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        barLayout.setLayoutParams(layoutParams);
        barLayout.setBackgroundColor(ViewUtils2.scaleColorAlpha(Color.BLACK, 0.7f));
        barLayout.setId(nextId++);

        Button buttonX = new Button(context);
        buttonX.setText("X");
        buttonX.setTextColor(Color.parseColor("#aabed2"));
        buttonX.setTextSize(20);
        if (Build.VERSION.SDK_INT >= 17)
            buttonX.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        buttonX.setBackgroundColor(Color.TRANSPARENT);
        buttonX.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimated(true);
            }
        });
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The X spans the bar's width 34dp below its top, with text centered on API 17 and later.
        layoutParams2.topMargin = ViewUtils2.dpToPx(34);
        barLayout.addView(buttonX, layoutParams2);

        return barLayout;
    }

    /**
     * Each item is a RelativeLayout with a 24dp icon 10dp from the top and a 14dp-tall label 8dp
     * above the bottom; width 0 with weight 1 gives every item an equal share of the menu row.
     */
    public final RelativeLayout createMenuItem(Context context, String text, String iconUrl, View.OnClickListener listener) {
        RelativeLayout menuItem = new RelativeLayout(context);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.parseColor("#202225"));
        textView.setTextSize(11);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(14));
        textLayout.bottomMargin = ViewUtils2.dpToPx(8);
        textLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        menuItem.addView(textView, textLayout);

        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(24), ViewUtils2.dpToPx(24));
        imageLayout.topMargin = ViewUtils2.dpToPx(10);
        imageLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        menuItem.addView(imageView, imageLayout);
        // The icon is fetched by URL through the shared AssetsCache into the image view.
        AssetsCache.getInstance().loadImage(iconUrl, imageView);

        menuItem.setOnClickListener(listener);

        LinearLayout.LayoutParams itemLayout = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        itemLayout.weight = 1;
        menuItem.setLayoutParams(itemLayout);

        return menuItem;
    }

    /**
     * Read once by createHeader during construction as the title text.
     */
    public abstract String getMainTitle();

    /**
     * A plain hide always counts as canceled, so a completed slide-out notifies the
     * DismissListener.
     */
    public void hide() {
        hideAnimated(true);
    }

    /**
     * Builds the top card, 96dp tall in landscape and 200dp in portrait. The icon is vertically
     * centered in landscape and 40dp from the top in portrait; the title sits right of the icon
     * and top-aligned with it, and the subtitle sits below the title, both 200dp wide.
     * updateLayout repeats these values.
     */
    public final RelativeLayout createHeader(Context context) {
        RelativeLayout header = new RelativeLayout(context);
        header.setId(nextId++);
        RelativeLayout.LayoutParams relLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(landscape ? 96 : 200));
        relLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        header.setLayoutParams(relLayout);
        header.setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams iconViewLayoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(64), ViewUtils2.dpToPx(64));
        if (landscape) {
            iconViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            iconViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            iconViewLayoutParams.topMargin = ViewUtils2.dpToPx(40);
        }
        iconViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconViewLayoutParams.leftMargin = ViewUtils2.dpToPx(16);
        // createIconView is the subclass hook; clicking the icon hides the panel the same way the
        // X button does.
        iconView = createIconView(context);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimated(true);
            }
        });
        // Ids are needed because the title's RIGHT_OF and ALIGN_TOP rules and the subtitle's BELOW
        // and ALIGN_LEFT rules refer to views by id.
        iconView.setId(nextId++);
        header.addView(iconView, iconViewLayoutParams);

        titleView = new TextView(context);
        titleView.setId(nextId++);
        titleView.setTextColor(Color.parseColor("#aabed2"));
        titleView.setTextSize(20);
        titleView.setText(getMainTitle());
        RelativeLayout.LayoutParams titleViewLayoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(200), ViewUtils2.dpToPx(24));
        titleViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        titleViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP, iconView.getId());
        titleViewLayoutParams.leftMargin = ViewUtils2.dpToPx(5);
        header.addView(titleView, titleViewLayoutParams);

        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.BLACK);
        subtitleView.setTextSize(24);
        subtitleView.setTypeface(null, Typeface.BOLD);
        // A long subtitle is cut to one line ending in an ellipsis instead of growing past its
        // 40dp slot.
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setMaxLines(1);
        RelativeLayout.LayoutParams subtitleViewLayoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(200), ViewUtils2.dpToPx(40));
        subtitleViewLayoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
        subtitleViewLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
        header.addView(subtitleView, subtitleViewLayoutParams);

        backButton = new ImageButton(context);
        // The back button starts hidden; the -9dp right margin pushes its 66dp box slightly past
        // the card's right edge.
        backButton.setVisibility(View.GONE);
        backButton.setBackground(null);
        RelativeLayout.LayoutParams backButtonLayoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(66), ViewUtils2.dpToPx(66));
        backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        backButtonLayoutParams.topMargin = ViewUtils2.dpToPx(landscape ? 6 : 24);
        backButtonLayoutParams.rightMargin = ViewUtils2.dpToPx(-9);
        AssetsCache.getInstance().loadImage(ImageUrls.pwmMoreIcon, backButton);
        header.addView(backButton, backButtonLayoutParams);

        return header;
    }

    // Reports the panel's own shown state instead of the view hierarchy's visibility.
    @Override
    public boolean isShown() {
        return shown;
    }

    /**
     * Moves the panel into the front content group, sized to that group without bars and pushed
     * down by the status bar height in action-bar activities; when no content group is found,
     * nothing is attached.
     */
    public void show() {
        try {
            // shown is cleared while the panel is detached from any earlier parent, so the detach
            // listener does not start a hide of the panel that is being shown again.
            shown = false;
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            shown = true;
            ViewGroup contentRoot = ViewUtils2.getFrontContentGroup();
            if (contentRoot != null) {
                Activity activity = SdkController.getInstance().getCurrentActivity();

                Point pt = ViewUtils2.getViewSizeWithoutBars(contentRoot);
                int statusBarHeight = ViewHelper.isActionBarActivity(activity) ? ViewUtils2.getStatusBarHeight(activity) : 0;

                ObjectAnimator slideAnimator = createSlideAnimator(true);

                if (slideAnimator != null)
                    slideAnimator.start();

                // If another view in the content root sits higher, the panel is lifted one above
                // it: a highest elevation of 12 gives 13, and the min with Float.MAX_VALUE caps
                // the sum.
                float maxElevation = ViewUtils.getMaxElevation(contentRoot);
                if (maxElevation > ViewCompat.getElevation(this)) {
                    ViewCompat.setElevation(this, Math.min(maxElevation + 1, Float.MAX_VALUE));
                }

                // A FrameLayout root on API 23 or lower gets FrameLayout params; any other root
                // gets RelativeLayout params pinned to the top. Both carry the status bar height
                // as top margin.
                ViewGroup.MarginLayoutParams layoutParams = contentRoot instanceof FrameLayout && (Build.VERSION.SDK_INT <= 23)
                        ? new FrameLayout.LayoutParams(pt.x, pt.y)
                        : new RelativeLayout.LayoutParams(pt.x, pt.y);
                layoutParams.topMargin = statusBarHeight;
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }

                contentRoot.addView(this, layoutParams);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Clears shown at once, so the detach listener does not hide again and a show during the slide
     * keeps the panel attached; canceled only decides whether the DismissListener is called.
     */
    public void hideAnimated(final boolean canceled) {
        shown = false;
        try {
            ObjectAnimator slideAnimator = createSlideAnimator(false);
            if (slideAnimator != null) {
                slideAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // The listener is told of a dismissal only when canceled is true and the
                        // panel was still attached, and not shown again, when the slide finished.
                        if (getParent() != null && !shown) {
                            ((ViewGroup) getParent()).removeView(OverlayPanelView.this);

                            if (canceled && listener != null)
                                listener.onDismissed();
                        }
                    }
                });

                slideAnimator.start();
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Re-applies the orientation-dependent sizes from createHeader and createMenu after the window
     * size changes: icon position, back button top margin, card height and menu size. The casts
     * rely on the back button and card having RelativeLayout params, as createHeader and the
     * constructor give them.
     */
    public void updateLayout() {
        Point screenSize = ViewUtils2.getWindowSize();
        landscape = screenSize.x > screenSize.y;

        if (iconView != null) {
            RelativeLayout.LayoutParams iconViewLayoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(64), ViewUtils2.dpToPx(64));
            if (landscape) {
                iconViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                iconViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                iconViewLayoutParams.topMargin = ViewUtils2.dpToPx(40);
            }
            iconViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconViewLayoutParams.leftMargin = ViewUtils2.dpToPx(16);
            iconView.setLayoutParams(iconViewLayoutParams);
        }
        if (backButton != null) {
            ((RelativeLayout.LayoutParams) backButton.getLayoutParams()).topMargin = ViewUtils2.dpToPx(landscape ? 6 : 24);
        }
        if (cardLayout != null) {
            ((RelativeLayout.LayoutParams) cardLayout.getLayoutParams()).height = ViewUtils2.dpToPx(landscape ? 96 : 200);
        }
        if (menuLayout != null) {
            RelativeLayout.LayoutParams layoutParams = null;
            if (landscape) {
                layoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(400 * 600 / 1000), ViewUtils2.dpToPx(64));
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.rightMargin = ViewUtils2.dpToPx(48);
            } else {
                layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(72));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            menuLayout.setLayoutParams(layoutParams);
        }
    }

    // When true the divider line is hidden and the header is raised instead.
    public void setDividerVisible(boolean visible) {
        try {
            // Returns early when the divider already matches the request, so repeated calls change
            // nothing; a fresh divider is VISIBLE, so a call with false returns at once.
            if (cardLayout == null || divider == null || (divider.getVisibility() == View.INVISIBLE) == visible)
                return;

            divider.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            // The card gets elevation 20 in place of the hidden line, and 0 when the line is shown
            // again.
            ViewCompat.setElevation(cardLayout, visible ? 20 : 0);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Notified when a canceled hide finishes its slide-out with the panel still attached; supplied
     * once through the constructor.
     */
    public interface DismissListener {
        void onDismissed();
    }
}
