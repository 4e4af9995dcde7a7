/*
 * A pager adapter with two fixed tabs: position 0 is a campaigns list and every other position is
 * a goals screen. Each fragment gets a "state" argument and a count listener. The listener
 * rewrites that tab's title with the count and calls notifyDataSetChanged, so the tab strip reads
 * the new title.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public interface OnCountChangedListener {
        void onCountChanged(int count);
    }

    /**
     * The titles are mutable, and each index matches a page position. The count listeners change
     * them and getPageTitle reads them.
     */
    public String[] titles = {"CAMPAIGNS", "GOALS"};

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int pos) {
        Fragment fragment;
        Bundle b = new Bundle();

        // Any position other than 0 creates the goals fragment; getCount limits the positions to 0
        // and 1.
        if (pos == 0) {
            PromotionListFragment3 promotionListFragment = new PromotionListFragment3();
            promotionListFragment.setCountListener(new OnCountChangedListener() {
                @Override
                public void onCountChanged(int count) {
                    if (count != 0) {
                        // A count of 3 gives "CAMPAIGNS (3)". A count of zero goes back to the
                        // plain title.
                        titles[0] = "CAMPAIGNS (" + count + ")";
                    } else {
                        titles[0] = "CAMPAIGNS";
                    }
                    notifyDataSetChanged();
                }
            });
            b.putInt("state", 2);
            fragment = promotionListFragment;
        } else {
            PowerModeFragment powerModeFragment = new PowerModeFragment();
            powerModeFragment.setListener(new OnCountChangedListener() {
                @Override
                public void onCountChanged(int count) {
                    if (count != 0) {
                        titles[1] = "GOALS (" + count + ")";
                    } else {
                        titles[1] = "GOALS";
                    }
                    notifyDataSetChanged();
                }
            });
            b.putInt("state", 4);
            fragment = powerModeFragment;
        }
        fragment.setArguments(b);

        return fragment;
    }

    @Override

    public CharSequence getPageTitle(int pos) {

        // A position outside 0..1 throws ArrayIndexOutOfBoundsException.
        return titles[pos];

    }

}
