package uk.gov.selrara.android.pagers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import uk.gov.selrara.android.fragments.CurrentForecastFragment;

/**
 * Class to manage displaying the current forecasts
 */
public class CurrentForecastFragmentPagerAdapter extends SavedSitesPagerAdapter {

    /**
     * Only set through setHideLocationsTab; getCount reads it to trim the page count.
     */
    private boolean mHideLocationsTab = false;

    public CurrentForecastFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    protected Fragment newInstance(long siteId, String siteName) {
        return CurrentForecastFragment.newInstance(siteId, siteName);
    }

    public void setHideLocationsTab(boolean hide){
        mHideLocationsTab = hide;
    }

    @Override
    public int getCount() {
        int tabCount = super.getCount();
        // With the locations tab hidden, one page fewer is reported for counts from 1 to 9, e.g. 5
        // sites give 4 pages; 0, or 10 or more, keep the full count.
        if(mHideLocationsTab && tabCount > 0 && tabCount <= 9)
            return tabCount - 1; /// reduce Tab Count
        return tabCount;
    }
}
