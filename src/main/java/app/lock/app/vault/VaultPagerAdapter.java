/*
 * Holds the vault screen's fragments and tab titles in two lists filled by addFragment, and the
 * ViewPager reads them back by position. Pages should be added before the adapter is set on the
 * pager, since this class never calls notifyDataSetChanged.
 */
package app.lock.app.vault;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the vault screen, one fragment per tab. The tabs take their titles from
 * getPageTitle, in the order the fragments were added.
 */
public class VaultPagerAdapter extends FragmentPagerAdapter {

    /**
     * The two lists are kept parallel: the same index holds a page and its title.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private final ArrayList<String> titles = new ArrayList<String>();

    public VaultPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
