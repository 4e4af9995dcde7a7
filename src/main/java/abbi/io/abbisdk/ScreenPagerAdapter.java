/*
 * Supplies a two-page fragment pager: page 0 is a PromotionListFragment with state 6, and page 1 a
 * PromotionListFragment2 with state 7 plus the constructor's edit flag.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * {@link FragmentPagerAdapter} with an elements tab and a screens tab.
 */
public class ScreenPagerAdapter extends FragmentPagerAdapter {
    public String tabTitles[] = new String[]{"ELEMENTS", "SCREENS"};
    public boolean allowEdit;

    public ScreenPagerAdapter(FragmentManager fm, boolean allowEdit) {
        super(fm);
        this.allowEdit = allowEdit;
    }

    @Override
    public EventListFragment getItem(int position) {
        EventListFragment fragment;
        int state;
        Bundle args = new Bundle();

        if (position == 0) {
            fragment = new PromotionListFragment();
            state = 6;
        } else {
            fragment = new PromotionListFragment2();
            args.putBoolean("isAllowToEdit", allowEdit);
            state = 7;
        }

        args.putInt("state", state);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // getCount limits positions to 0 and 1, the only valid indexes into tabTitles.
        return tabTitles[position];
    }
}
