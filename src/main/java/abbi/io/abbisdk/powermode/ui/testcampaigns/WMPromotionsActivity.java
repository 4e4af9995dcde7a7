/*
 * Builds a screen entirely in code, whose content depends on the integer state taken from the
 * launching intent. State 1 shows one promotion list, 2 a tabbed pager with a list page and a
 * power-mode page, 3 an app info fragment, and 5 a pager of captured items. onCreate reads the
 * extras, creates the search view, loads icons and builds the layout and toolbar. The options menu
 * callback then adds the search, filter and simulate items and builds the state content once.
 * Choices made in the lists, the simulate button and back navigation become bundles tagged with
 * the state and are dispatched on the shared event broadcaster.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.AppInfoFragment;
import abbi.io.abbisdk.AssetsCache;
import abbi.io.abbisdk.BitmapHolder;
import abbi.io.abbisdk.ElementHolder;
import abbi.io.abbisdk.EventBroadcaster;
import abbi.io.abbisdk.ImageUrls;
import abbi.io.abbisdk.MainPagerAdapter;
import abbi.io.abbisdk.PowerModeFragment;
import abbi.io.abbisdk.AbbiPreferenceStore;
import abbi.io.abbisdk.PromotionListFragment;
import abbi.io.abbisdk.PromotionListFragment2;
import abbi.io.abbisdk.PromotionListFragment3;
import abbi.io.abbisdk.R;
import abbi.io.abbisdk.ScreenGoal;
import abbi.io.abbisdk.ScreenPagerAdapter;
import abbi.io.abbisdk.WalkMeLog;
import abbi.io.abbisdk.Theme;
import abbi.io.abbisdk.ViewUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as the selection listener for the promotion list fragment. Each overridden callback below
 * finishes this activity and reports the choice on the event broadcaster.
 */
public class WMPromotionsActivity extends AppCompatActivity implements PromotionListFragment3.PromotionSelectionListener {
    /**
     * Read from the activity_state extra, with 0 as the default. The values 1, 2, 3 and 5 pick the
     * content, the toolbar title and the menu items. Any other value leaves the screen with a
     * toolbar, a search item and no content. The value is also copied into every outgoing bundle
     * under the state key.
     */
    public int activityState;


    public Toolbar toolbar;
    public LinearLayout mainLayout;
    public ViewPager viewPager;
    /**
     * Created in onCreate, before any menu exists, and later installed as the search item's action
     * view. Its query listener is rebound to whichever fragment is currently showing.
     */
    public PromotionSearchView searchView;
    /**
     * Assigned only in state 2, where page 0 is cast to the promotion list fragment and page 1 to
     * the power-mode fragment. State 5 keeps its adapter in a local variable, so this field stays
     * null there.
     */
    public PagerAdapter pagerAdapter;

    /**
     * The holders that override setBitmap push each newly loaded bitmap into their menu item if it
     * already exists. onCreateOptionsMenu also reads any bitmap that is already loaded, so the
     * icon ends up on the item whichever of the two happens first.
     */
    public BitmapHolder defaultIcon;
    public BitmapHolder searchIcon;
    public BitmapHolder simulateIcon;
    public BitmapHolder navigationIcon;
    public BitmapHolder filterIcon;
    public BitmapHolder drawerIcon;

    public DrawerLayout drawerLayout;
    public MenuItem filterMenuItem;
    public MenuItem simulateMenuItem;

    /**
     * Set only in state 1. In state 2 the list fragment is fetched from the pager adapter instead.
     */
    public PromotionListFragment3 filterFragment;

    public MenuItem searchMenuItem;
    /**
     * Read from is_allow_to_edit with a default of true, and used only to build the state 5 pager
     * adapter.
     */
    public boolean allowEdit;
    /**
     * Guards the content so it is built at most once per activity instance, even when the options
     * menu is created again.
     */
    private boolean contentShown;


    /**
     * Returns the active filter icon when isDrawer is true and the plain filter icon otherwise. It
     * is color-inverted while the search view is attached to a window, which happens while search is
     * expanded. It returns null when the holder is null. The drawable wraps whatever bitmap the
     * holder has, which may be null.
     */
    public final Drawable createIconDrawable(boolean isDrawer) {

        BitmapHolder bitmapHolder = null;
        Drawable iconDrawable = null;
        boolean searchViewAttachedWindow = ViewCompat.isAttachedToWindow(searchView);

        if (isDrawer) {
            bitmapHolder = drawerIcon;
        } else {
            bitmapHolder = filterIcon;
        }

        if (bitmapHolder != null) {
            // Each call wraps the holder's bitmap in a new drawable, so the inversion below
            // changes only this drawable and never the icon held elsewhere.
            iconDrawable = new BitmapDrawable(getResources(), bitmapHolder.getBitmap());
            if (searchViewAttachedWindow) {
                ViewUtils.applyInvertedColors(iconDrawable);
            }
        }

        return iconDrawable;

    }

    /**
     * Only state 2 sets pagerAdapter, so this does nothing in the other states. The adapter is
     * asked for the objects at pages 0 and 1, which are then cast. The event is sent when at least
     * one goal is checked or one promotion is selected. For example, 0 goals and 2 promotions
     * still sends.
     */
    public final void sendSimulateGoals() {
        if (pagerAdapter != null) {
            PromotionListFragment3 promotionListFragment = ((PromotionListFragment3) pagerAdapter.instantiateItem(viewPager, 0));
            PowerModeFragment powerModeFragment = ((PowerModeFragment) pagerAdapter.instantiateItem(viewPager, 1));
            if (powerModeFragment.getCheckedIds().length > 0 ||
                    promotionListFragment.getSelectedPromotionIds().length > 0) {
                returnPromotionsWithGoals(promotionListFragment.getSelectedPromotionIds(), powerModeFragment.getCheckedIds());
                // The checked goal names are stored as JSON after the event has already been
                // dispatched and finish has been requested.
                AbbiPreferenceStore.getInstance().setJsonValue(AbbiPreferenceStore.DEFAULT_PREFS_NAME,
                        AbbiPreferenceStore.SDK_PACKAGE, "POWER_MODE_SIMULATE_GOALS_NAMES", new JSONObject(powerModeFragment.getCheckedNames()));
            }
        }
    }


    /**
     * The branches switch on the activityState field. The state parameter is used only as the
     * argument handed to a newly created list fragment.
     */
    public final void showStateContent(int state) {
        if (activityState == 1) {
            // After a recreation the fragment manager may already hold a fragment in this
            // container. Reusing it keeps a second copy from being stacked on top and binds the
            // search listener to the live instance.
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.abbi_walk_power_mode_main_activity_layout);
            if (restored instanceof PromotionListFragment3) {
                filterFragment = (PromotionListFragment3) restored;
            } else {
                filterFragment = new PromotionListFragment3();
                Bundle args = new Bundle();
                args.putInt("state", state);
                filterFragment.setArguments(args);
            }
            if (searchView != null) {
                searchView.setOnQueryTextListener(filterFragment);
            }
            // The transaction runs only when the container was empty, so a restored fragment is
            // never added twice.
            if (restored == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.abbi_walk_power_mode_main_activity_layout, filterFragment)
                        .commit();
            }
        } else if (activityState == 2) {
            // The pager layout has to exist first, because both setup methods attach the adapter
            // only when viewPager is non-null.
            createViewPagerLayout();
            setupTabbedPager();
        } else if (activityState == 3) {
            // Adds the app info fragment only when the container is empty, the same restore guard
            // used in state 1.
            if (getSupportFragmentManager().findFragmentById(R.id.abbi_walk_power_mode_main_activity_layout) == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.abbi_walk_power_mode_main_activity_layout, new AppInfoFragment(), "")
                        .commit();
            }
        } else if (activityState == 5) {
            createViewPagerLayout();
            setupFragmentPager();
        }
    }

    /**
     * Does nothing when called before setupToolbar has created the toolbar.
     */
    public void setToolbarTitle(final String titleText) {
        try {
            if (toolbar != null){
                toolbar.setTitle(titleText);
            }
        } catch (Error e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Posts to the UI thread, so callers on other threads may use it. The simulate icon is
     * replaced only in state 2, the only state that adds that item.
     */
    public void setToolbarColorAndIcon(final int color, final Drawable iconDrawable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null) {
                    toolbar.setBackgroundColor(color);
                }
                if (activityState == 2) {
                    if (simulateMenuItem != null) {
                        simulateMenuItem.setIcon(iconDrawable);
                    }
                }
            }
        });
    }

    /**
     * A null drawable is ignored, so the current filter icon stays in place. Only states 1 and 2
     * add a filter item.
     */
    public void setFilterMenuIcon(final Drawable iconDrawable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityState == 1 || activityState == 2) {
                    if (filterMenuItem != null) {
                        if (iconDrawable != null) {
                            filterMenuItem.setIcon(iconDrawable);
                        }
                    }
                }
            }
        });
    }

    /**
     * finish only asks for the activity to close, so the bundle is still built and dispatched
     * during this call. The bundle carries the promotion ids, the state and the goal ids. Any
     * exception is logged and swallowed.
     */
    public void returnPromotionsWithGoals(String[] promotionIds, long[] goals) {
        try {
            this.finish();
            Bundle bundle = new Bundle();
            bundle.putStringArray("promotions", promotionIds);
            bundle.putInt("state", activityState);
            bundle.putLongArray("goals", goals);
            EventBroadcaster.getInstance().dispatch("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", bundle);
        } catch (Exception e) {
            WalkMeLog.error("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends the same event as returnPromotionsWithGoals, but the bundle has no goals key.
     */
    @Override
    public void onPromotionIdsSelected(String[] promotionIds) {
        try {
            this.finish();
            Bundle bundle = new Bundle();
            bundle.putStringArray("promotions", promotionIds);
            bundle.putInt("state", activityState);
            EventBroadcaster.getInstance().dispatch("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", bundle);
        } catch (Exception e) {
            WalkMeLog.error("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    /**
     * Only the element's id goes into the bundle. A null holder or element throws inside the try,
     * and the exception is only logged.
     */
    @Override
    public void onPromotionClicked(ElementHolder elementHolder) {
        try {
            this.finish();
            final Bundle bundle = new Bundle();
            bundle.putString("element", elementHolder.getElement().getId());
            bundle.putInt("state", activityState);
            Handler handler = new Handler(Looper.getMainLooper());
            // The event is dispatched on the main thread about 200 ms after finish has been
            // requested, not straight away.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBroadcaster.getInstance().dispatch("walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", bundle);
                }
            }, 200);
            WalkMeLog.debug("Start Find Element for: " + elementHolder);
        } catch (Exception e) {
            WalkMeLog.error("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends the screen goal's title, again dispatched about 200 ms after finish, on the main
     * looper.
     */
    @Override
    public void onPromotionDetailSelected(ScreenGoal screenGoal) {
        try {
            this.finish();
            final Bundle bundle = new Bundle();
            bundle.putString("screen", screenGoal.getTitle());
            bundle.putInt("state", activityState);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBroadcaster.getInstance().dispatch("walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN", bundle);
                }
            }, 200);
        } catch (Exception e) {
            WalkMeLog.error("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }


    /**
     * Used for states 1 and 2. The drawer layout built around mainLayout becomes the content view
     * in place of mainLayout itself. Its right gravity matches the Gravity.RIGHT used to open the
     * drawer in onOptionsItemSelected and to close it in onBackPressed. Failures are logged and
     * leave no content view set here.
     */
    public final void setupFilterDrawer(LinearLayout mainLayout) {

        try {
            CampaignFilterDrawer filterDrawer = new CampaignFilterDrawer(this, mainLayout);
            drawerLayout = filterDrawer.getDrawerLayout();


            ViewGroup.LayoutParams layoutParams = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((DrawerLayout.LayoutParams) layoutParams).gravity = Gravity.RIGHT;
            setContentView(drawerLayout, layoutParams);
            filterDrawer.setListener(new CampaignFilterDrawer.OnFilterChangeListener() {
                @Override
                public void onFilterChanged(ArrayList<String> promotionsState) {
                    if (filterMenuItem != null){
                        Drawable iconDrawable = null;

                        // An empty list of filter states shows the plain filter icon. Any entry,
                        // for example two chosen states, switches to the active icon.
                        if (promotionsState.isEmpty()){
                            if (filterIcon != null){
                                iconDrawable = createIconDrawable(false);
                                if (iconDrawable != null){
                                    setFilterMenuIcon(iconDrawable);
                                }
                            }
                        }else{
                            if (drawerIcon != null){
                                iconDrawable = createIconDrawable(true);
                                if (iconDrawable != null){
                                    setFilterMenuIcon(iconDrawable);
                                }
                            }
                        }
                    }
                    // State 1 applies the filter to filterFragment and state 2 to pager page 0.
                    // With neither in place, the filter is dropped without effect.
                    PromotionListFragment3 promotionListFragment = null;
                    if (filterFragment != null){
                        promotionListFragment = filterFragment;
                    }else {
                        if (pagerAdapter != null && viewPager != null){
                            promotionListFragment =  ((PromotionListFragment3) pagerAdapter.instantiateItem(viewPager, 0));
                        }else{
                            return;
                        }
                    }
                    promotionListFragment.setAdapterItems(promotionsState);
                }
            });
        } catch (Exception ex) {
            WalkMeLog.error("Failed to create filter view"+ex.getMessage());
        }
    }


    /**
     * For state 2. Page 0 binds the search view to the promotion list and shows the filter item.
     * Every other page binds it to the power-mode fragment and hides the filter item.
     */
    public final void setupTabbedPager(){
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        if (viewPager != null){
            viewPager.setAdapter(pagerAdapter);
        }

        pagerAdapter.notifyDataSetChanged();

        final ViewPager.OnPageChangeListener listener =  new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                PromotionSearchView promotionSearchView = getSearchView();
                if (position == 0) {
                    if (promotionSearchView != null){
                        if (pagerAdapter != null) {
                            promotionSearchView.setOnQueryTextListener(
                                    ((PromotionListFragment3) pagerAdapter.instantiateItem(getViewPager(), position)));
                        }
                    }
                    if (filterMenuItem != null) {
                        filterMenuItem.setVisible(true);

                    } else {
                        return;
                    }
                } else {
                    if (promotionSearchView != null){
                        if (pagerAdapter != null) {
                            promotionSearchView.setOnQueryTextListener(
                                    ((PowerModeFragment) pagerAdapter.instantiateItem(getViewPager(), position)));
                        }
                    }
                    if (filterMenuItem != null){
                        filterMenuItem.setVisible(false);
                    } else {
                        return;
                    }
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        if (viewPager != null){
            viewPager.addOnPageChangeListener(listener);
            // ViewPager does not report its starting page through onPageSelected. The posted call
            // binds the search listener and sets the filter visibility for that page once the
            // pager has been laid out.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (getViewPager() != null){
                        listener.onPageSelected(getViewPager().getCurrentItem());
                    }
                }
            });
        }
    }


    /**
     * For state 5. Page 0 binds the search view to the first list fragment type and every other
     * page to the second. A post runs the listener for the starting page, as in setupTabbedPager.
     */
    public final void setupFragmentPager(){
        final ScreenPagerAdapter screenPagerAdapter = new ScreenPagerAdapter (getSupportFragmentManager(), allowEdit);
        if (viewPager != null){
            viewPager.setAdapter(screenPagerAdapter);
        }
        screenPagerAdapter.notifyDataSetChanged();
        final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (getSearchView() != null) {
                    getSearchView().setOnQueryTextListener((position == 0) ?  (PromotionListFragment) screenPagerAdapter.instantiateItem(getViewPager(), position) : (PromotionListFragment2) screenPagerAdapter.instantiateItem(getViewPager(), position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        if (viewPager != null) {
            viewPager.addOnPageChangeListener(listener);
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (getViewPager()!= null){
                        listener.onPageSelected(getViewPager().getCurrentItem());
                    }
                }
            });

        }
    }

    /**
     * Builds a vertical container holding a pager with a tab strip. The container is appended to
     * mainLayout below the toolbar that setupUi added earlier.
     */
    public final void createViewPagerLayout() {
        LinearLayout layout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParams);

        viewPager = new ViewPager(this);
        LinearLayout.LayoutParams viewPagerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(viewPagerLayout);
        // A fixed view id lets Android save and restore the pager's state when the activity is
        // recreated.
        viewPager.setId(R.id.abbi_walk_power_mode_view_pager);
        try {
            TabLayout tabLayout = new TabLayout(this);
            LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tabLayout.setBackgroundColor(Color.parseColor(Theme.BLUE_BRIGHT));
            tabLayout.setLayoutParams(tabLayoutParams);
            // The inner try means a failing text color call still lets the indicator color and tab
            // attachment go ahead.
            try {
                tabLayout.setTabTextColors(Color.parseColor(Theme.WHITE), Color.parseColor(Theme.WHITE));
            } catch (Throwable t) {
                WalkMeLog.error(t.getMessage());
            }
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(Theme.BLUE_LINK));
            ViewPager.LayoutParams layoutParamsPagerTrip = new ViewPager.LayoutParams();
            layoutParamsPagerTrip.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParamsPagerTrip.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParamsPagerTrip.gravity = Gravity.TOP;

            // The tabs are added as a child of the pager, with pager layout params pinned to the
            // top, so the pager lays them out as a decor above its pages. If tab setup throws, the
            // pager is still added, just without tabs.
            viewPager.addView(tabLayout, layoutParamsPagerTrip);
        } catch (Throwable t) {
            WalkMeLog.error(t.getMessage());
        }

        layout.addView(viewPager);
        if (mainLayout != null) {
            mainLayout.addView(layout);
        }
    }

    /**
     * Order matters here: mainLayout must exist before setupToolbar adds the toolbar into it.
     */
    public final void setupUi() {
        createMainLayout();
        setupToolbar();
        applyStatusBarColor();
    }

    /**
     * The holders are created before setupUi and before the menu callback, so the later code finds
     * them non-null even when their bitmaps have not loaded yet. Six images are requested, one per
     * holder.
     */
    public final void init(){
        try {
            defaultIcon = new BitmapHolder();
            simulateIcon = new BitmapHolder() {
                @Override
                public void setBitmap(Bitmap value) {
                    super.setBitmap(value);
                    if (simulateMenuItem != null) {
                        simulateMenuItem.setIcon(new BitmapDrawable(getResources(), value));
                    }
                }
            };

            searchIcon = new BitmapHolder() {
                @Override
                public void setBitmap(Bitmap value) {
                    super.setBitmap(value);
                    if (searchMenuItem != null) {
                        searchMenuItem.setIcon(new BitmapDrawable(getResources(), value));
                    }
                }
            };

            navigationIcon = new BitmapHolder();

            filterIcon = new BitmapHolder() {
                @Override
                public void setBitmap(Bitmap value) {
                    super.setBitmap(value);
                    if (filterMenuItem != null){
                        filterMenuItem.setIcon(new BitmapDrawable(getResources(), value));
                    }
                }
            };

            drawerIcon = new BitmapHolder();

            AssetsCache.getInstance().loadImage(ImageUrls.airplaneBlue, defaultIcon);

            AssetsCache.getInstance().loadImage(ImageUrls.airplaneWhite, simulateIcon);

            AssetsCache.getInstance().loadImage(ImageUrls.searchIcon, searchIcon);

            AssetsCache.getInstance().loadImage(ImageUrls.arrowBack, navigationIcon);

            AssetsCache.getInstance().loadImage(ImageUrls.filterListIcon, filterIcon);
            AssetsCache.getInstance().loadImage(ImageUrls.filterListActiveIcon, drawerIcon);
            setupUi();
        } catch (Exception ex){
        }

    }

    /**
     * The container id matches the one that showStateContent uses for its fragment transactions,
     * so fragments land inside this layout. States 1 and 2 go through the filter drawer, and every
     * other state sets mainLayout directly as the content view.
     */
    public final void createMainLayout() {
        mainLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.WHITE);
        mainLayout.setId(R.id.abbi_walk_power_mode_main_activity_layout);
        if (activityState == 2 || activityState == 1) {
            setupFilterDrawer(mainLayout);//set filter when must
        } else {
            mainLayout.setLayoutParams(layoutParams);
            setContentView(mainLayout);
        }
    }

    /**
     * setStatusBarColor exists only from API 21. The translucent flag must be cleared, and system
     * bar backgrounds enabled, for the color to show.
     */
    public final void applyStatusBarColor(){
        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= 21) {

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Theme.BLUE_DARK));
        }
    }

    public final void setupToolbar() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolbar = new Toolbar(this);
        toolbar.setId(R.id.abbi_walk_power_mode_searchtoolbar);
        toolbar.setBackgroundColor(Color.parseColor(Theme.BLUE_BRIGHT));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setLayoutParams(layoutParams);
        // The navigation icon is read from its holder 10 ms later, using whatever bitmap it holds
        // at that moment. navigationIcon does not override setBitmap, so a later load does not
        // update the toolbar.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getToolbar() != null && getNavigationIcon() != null){
                    getToolbar().setNavigationIcon(new BitmapDrawable(getResources(), getNavigationIcon().getBitmap()));
                }
            }
        }, 10);

        if (activityState == 1) {
            toolbar.setTitle("Preview");
        } else if (activityState == 2) {
            toolbar.setTitle("Simulate");
        } else if (activityState == 3) {
            toolbar.setTitle("App Info");
        } else if (activityState == 5) {
            toolbar.setTitle("Captured Items");
        }

        ViewCompat.setElevation(toolbar, 1);
        // Making this toolbar the action bar is what leads to onCreateOptionsMenu and, through it,
        // to the state content.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation button behaves like back: it closes an open drawer first and
                // otherwise reports that the activity is gone.
                onBackPressed();
            }
        });

        if (mainLayout != null) {
            mainLayout.addView(toolbar);
        }
    }

    /**
     * Called from onCreateOptionsMenu, once the search view is the menu item's action view.
     */
    public final void attachSearchViewListeners() {
        if (searchView != null) {
            searchView.setOnSearchViewCollapsedEventListener(new PromotionSearchView.OnSearchViewCollapsedListener() {
                @Override
                public void onCollapsed() {

                    // When search collapses, the blue toolbar and white simulate icon come back.
                    // Expanding switches to a white toolbar with the blue icon and the inverted
                    // filter icon.
                    if (getSimulateIcon() != null) {
                        setToolbarColorAndIcon(Color.parseColor("#FF0084FF"), new BitmapDrawable(getResources(), getSimulateIcon().getBitmap()));
                        if (getFilterIcon() != null){
                            setFilterMenuIcon(new BitmapDrawable(getResources(), getFilterIcon().getBitmap()));
                        }
                    }
                }

            });

            searchView.setOnSearchViewExpandedEventListener(new PromotionSearchView.OnSearchViewExpandedListener() {
                @Override
                public void onExpanded() {
                    if (getDefaultIcon() != null) {
                        setToolbarColorAndIcon(Color.WHITE, new BitmapDrawable(getResources(), getDefaultIcon().getBitmap()));
                        if (getFilterIcon() != null){
                            // Expanding always restores the plain filter icon, not the active one,
                            // even when filters are set. Collapsing likewise uses the plain filter
                            // bitmap.
                            Drawable iconDrawable = createIconDrawable(false);
                            if (iconDrawable != null){
                                setFilterMenuIcon(iconDrawable);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * With the submit button off, queries reach whichever fragment is bound through
     * setOnQueryTextListener.
     */
    public final void createSearchView() {
        searchView = new PromotionSearchView(this);
        searchView.setQueryHint("Search Campaigns");
        searchView.setSubmitButtonEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, with no event sent. Only a back press with the drawer
        // closed reports that the activity is gone and then lets the default handling finish it.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("state", activityState);
            EventBroadcaster.getInstance().dispatch("walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE", bundle);
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives state 0, which shows no content.
        activityState = intent.getIntExtra("activity_state", 0);
        allowEdit = intent.getBooleanExtra("is_allow_to_edit", true);
        createSearchView();
        // The search view is created before init, because createIconDrawable and the menu callback
        // both read it.
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // State 3 gets no menu items at all. Content is still built for it below.
        if (activityState != 3) {
            searchMenuItem = menu.add(Menu.NONE, 123, Menu.NONE, "Search");
            if (searchMenuItem != null) {
                // The search icon may not have loaded yet. In that case the holder's setBitmap
                // override sets the icon when the bitmap arrives.
                if (searchIcon != null && searchIcon.getBitmap() != null) {
                    searchMenuItem.setIcon(new BitmapDrawable(getResources(), searchIcon.getBitmap()));
                }
                // The collapse-action-view flag lets the search item expand into searchView. Item
                // id 123 is never handled in onOptionsItemSelected.
                searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                searchMenuItem.setActionView(searchView);
            }

            attachSearchViewListeners();

            if (activityState == 2 || activityState == 1) {
                filterMenuItem = menu.add(Menu.NONE, R.id.abbi_walk_power_mode_filter_toolbar_icon, Menu.NONE, "Filter");
                if (filterMenuItem != null) {
                    if (filterIcon != null && filterIcon.getBitmap() != null) {
                        filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterIcon.getBitmap()));
                    }
                    filterMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }

            if (activityState == 2) {
                simulateMenuItem = menu.add(Menu.NONE, R.id.abbi_walk_power_mode_simulate_toolbar_icon, Menu.NONE, "Simulate");
                if (simulateMenuItem != null) {
                    if (simulateIcon != null && simulateIcon.getBitmap() != null) {
                        simulateMenuItem.setIcon(new BitmapDrawable(getResources(), simulateIcon.getBitmap()));
                    }
                    simulateMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }
        // Content is built from the options menu callback, not from onCreate. That way the search
        // view already sits in the menu when listeners are bound to it. If the menu is created
        // again, the content is not added a second time.
        if (!contentShown && (activityState == 1 || activityState == 2 || activityState == 3 || activityState == 5)) {
            contentShown = true;
            showStateContent(activityState);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The simulate item sends the selections and goals. The filter item opens the right-hand
        // drawer when one exists, which is in states 1 and 2.
        if (id == R.id.abbi_walk_power_mode_simulate_toolbar_icon) {
            sendSimulateGoals();
        } else if (id == R.id.abbi_walk_power_mode_filter_toolbar_icon) {
            if (drawerLayout != null) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * These accessors are used by the pager listeners and the posted runnables, which run later
     * and so see whatever the fields hold at that time.
     */
    private ViewPager getViewPager() {
        return viewPager;
    }

    private BitmapHolder getFilterIcon() {
        return filterIcon;
    }

    private BitmapHolder getNavigationIcon() {
        return navigationIcon;
    }

    private PromotionSearchView getSearchView() {
        return searchView;
    }

    private Toolbar getToolbar() {
        return toolbar;
    }

    private BitmapHolder getDefaultIcon() {
        return defaultIcon;
    }

    private BitmapHolder getSimulateIcon() {
        return simulateIcon;
    }
}
