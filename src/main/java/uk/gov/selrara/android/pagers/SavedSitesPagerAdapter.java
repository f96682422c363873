/*
 * Shows one page per saved site from the application's site map, and subclasses supply the
 * fragment for each site id and name. The map is read again on each notifyDataSetChanged, and
 * every page is reported as changed, so the pager rebuilds its pages from the fresh map.
 */
package uk.gov.selrara.android.pagers;

import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.util.Iterator;
import java.util.Map;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.utils.QLog;

public abstract class SavedSitesPagerAdapter extends MagicFragmentAdapter {

    private FragmentManager mFragmentManager;

    private Map<Long, String> mSiteMap;

    public SavedSitesPagerAdapter(FragmentManager fm) {
        super(fm);
        // Page order follows the map's key iteration order, which getItemId walks.
        mSiteMap = ApplicationSelraRa.getInstance().getSavedSites();
    }

    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public void updateFragments() {
        // Do nothing
    }

    @Override
    public int getCount() {
        return mSiteMap.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that each existing page is gone, so after a refresh every
        // page is fetched again through getItem.
        return POSITION_NONE;
    }


    @Override
    public void notifyDataSetChanged() {
        // The map is reloaded before the superclass notifies, so the counts and ids read during
        // that refresh come from the new site list.
        mSiteMap = ApplicationSelraRa.getInstance().getSavedSites();
        super.notifyDataSetChanged();
    }

    /**
     * Walks the keys until the counter reaches position; with keys 7, 9, 4 in that order, position
     * 1 gives 9. A position past the end gives the last key, and an empty map gives 0.
     */
    public long getItemId(int position) {
        long id = 0;

        Iterator<Long> itr = mSiteMap.keySet().iterator();
        int targetPosition = 0;
        while (itr.hasNext()) {
            id = itr.next();
            if (targetPosition++ == position) {
                break;

            }
        }

        return id;
    }

    @Override
    public Fragment getItem(int position) {
        long siteId = getItemId(position);
        String siteName = mSiteMap.get(siteId);
        QLog.d("Get Item: " + position + " - " + siteName);

        Fragment f = null;
        if (position < mFragments.size()) {
            f = mFragments.get(position);

        }
        // A stored fragment is reused only while its _ID argument still matches the site now at
        // this position; otherwise a new one is made.
        if (f == null || f.getArguments().getLong(BaseColumns._ID) != siteId) {
            f = newInstance(siteId, siteName);
        }
        return f;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    protected abstract Fragment newInstance(long siteId, String siteName);
}
