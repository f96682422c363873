/*
 * Backs a ViewPager with fragments. When the pager instantiates a page, its fragment is created
 * through getItem; when the pager destroys the page, the fragment is removed and its saved
 * instance state is kept. Adds and removes are gathered into one FragmentTransaction between pager
 * calls and committed in finishUpdate, which also executes pending transactions at once.
 * mFragments and mSavedState are indexed by page position and padded with nulls. saveState and
 * restoreState carry both lists across recreation, and setPrimaryItem keeps only the current
 * page's menu visible.
 */
package uk.gov.selrara.android.pagers;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.ArrayList;

/**
 * Pager adapter that keeps one fragment per instantiated page and removes it (saving its state)
 * when the page is destroyed. Subclasses can read mFragments: an entry is the live fragment of
 * that page, or null while the page is not instantiated.
 */
public abstract class MagicFragmentAdapter extends PagerAdapter {

    /**
     * Bundle key for the array of saved page states written in saveState.
     */
    private static final String KEY_STATES = "states";
    /**
     * Prefix of the keys for live fragments: page 2 is stored under "f2" and parsed back to index
     * 2 in restoreState.
     */
    private static final String KEY_FRAGMENT = "f";

    private final FragmentManager mFragmentManager;
    /**
     * Open transaction, or null between finishUpdate calls; instantiateItem and destroyItem begin
     * one lazily.
     */
    private FragmentTransaction mCurTransaction = null;
    /**
     * Filled in destroyItem and used as the fragment's initial state when that position is
     * instantiated again.
     */
    private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
    protected ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * The only page fragment whose menu is visible; all the others are set to false.
     */
    private Fragment mCurrentPrimaryItem = null;

    public MagicFragmentAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Returns the fragment for the page at position.
     */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(View container, int position) {
        // A page whose fragment is still live, such as one restored in restoreState, is reused
        // instead of being created again.
        Fragment f = position < mFragments.size() ? mFragments.get(position) : null;
        if (f != null) {
            return f;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        f = getItem(position);
        // Must run before the fragment is added, since initial saved state can only be given to a
        // fragment that is not yet attached.
        if (position < mSavedState.size() && mSavedState.get(position) != null) {
            f.setInitialSavedState(mSavedState.get(position));
        }
        // Pads with nulls so set has a slot: with 1 entry and position 3, three nulls are added,
        // making the size 4.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        // Hidden until setPrimaryItem picks this page, so menus of neighbouring pages don't show.
        f.setMenuVisibility(false);
        mFragments.set(position, f);
        // Added into the pager's container by its view id; the fragment only gets a view once
        // finishUpdate commits and executes the transaction.
        mCurTransaction.add(container.getId(), f);
        return f;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        // State is taken before the removal is queued, so the page comes back as it was when it is
        // next instantiated.
        mSavedState.set(position, mFragmentManager.saveFragmentInstanceState(f));
        // Clears the slot, so the next instantiateItem for this position creates a new fragment
        // through getItem.
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }
        mCurTransaction.remove(f);
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (f != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
            }
            if (f != null) {
                f.setMenuVisibility(true);
            }
            mCurrentPrimaryItem = f;
        }
    }

    @Override
    public void finishUpdate(View container) {
        if (mCurTransaction != null) {
            // Allowing state loss lets page changes made after the activity saved its state go
            // through without throwing, at the cost that such a change may not be kept.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            // Runs the commit now so the fragments' views exist before the pager calls
            // isViewFromObject.
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // getView is null until the add has executed, which finishUpdate makes happen before the
        // pager checks.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        // Null entries for positions never destroyed are written as they are, keeping positions
        // aligned.
        state.putParcelableArray(KEY_STATES, mSavedState.toArray(new Fragment.SavedState[mSavedState.size()]));
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment f = mFragments.get(i);
            if (f != null) {
                // putFragment writes a reference that getFragment resolves back to the same
                // fragment in restoreState.
                mFragmentManager.putFragment(state, KEY_FRAGMENT + i, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        // The class loader is needed to unparcel the Fragment.SavedState entries.
        bundle.setClassLoader(loader);
        mSavedState.clear();
        mFragments.clear();
        Parcelable[] states = bundle.getParcelableArray(KEY_STATES);
        if (states != null) {
            for (Parcelable p : states) {
                mSavedState.add((Fragment.SavedState) p);
            }
        }
        for (String key : bundle.keySet()) {
            if (key.startsWith(KEY_FRAGMENT)) {
                // Only the live fragment keys start with "f"; KEY_STATES begins with "s", so
                // parseInt never sees it.
                int index = Integer.parseInt(key.substring(KEY_FRAGMENT.length()));
                Fragment f = mFragmentManager.getFragment(bundle, key);
                if (f != null) {
                    while (mFragments.size() <= index) {
                        mFragments.add(null);
                    }
                    // Restored fragments start with their menus hidden until setPrimaryItem picks
                    // the current page.
                    f.setMenuVisibility(false);
                    mFragments.set(index, f);
                }
            }
        }
    }
}
