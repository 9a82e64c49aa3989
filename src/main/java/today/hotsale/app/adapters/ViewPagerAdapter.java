package today.hotsale.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the main screen with their tab titles. The set of pages is replaced with clear() and
 * addFragment(); after notifyDataSetChanged() the pager drops every old page and shows the new
 * ones.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();
    // The page last removed at each position, whose state the base class keeps for that position.
    private final SparseArray<Object> mDestroyed = new SparseArray<>();

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
    }

    public void clear() {
        mFragmentList.clear();
        mFragmentTitleList.clear();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }

    /**
     * Every page counts as gone, so notifyDataSetChanged() rebuilds them all from the list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mDestroyed.put(position, object);
        super.destroyItem(container, position, object);
    }

    /**
     * The base class gives a new page the saved state of the page that was at its position
     * before; a different fragment must start fresh instead.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (!fragment.isAdded() && mDestroyed.get(position) != fragment) {
            fragment.setInitialSavedState(null);
        }
        return fragment;
    }
}
