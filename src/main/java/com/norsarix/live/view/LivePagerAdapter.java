/*
 * Supplies the five fixed pages of the live screen: dashboard at 0, readings at 1, graphs at 2,
 * reports at 3 and data management at 4. The constructor first asks the FragmentManager for a
 * fragment tagged with the page number and reuses it, creating a new one only when none is found.
 * getItem both returns a page and records its position in currentIndex, so the bulk methods save
 * and restore that index around their loops. getFragmentIfAdded hands out a page only while it is
 * attached.
 */
package com.norsarix.live.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norsarix.components.KaneApp;
import com.norsarix.components.viewpagers.FragmentCachePagerAdapter;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.BaseLiveFragment;
import com.norsarix.live.devicepicker.DataManagementFragment;
import com.norsarix.live.devicepicker.GraphsFragment;
import com.norsarix.live.devicepicker.AccountFragment;
import com.norsarix.live.devicepicker.ReadingsFragment;
import com.norsarix.live.devicepicker.ReportFragment;

public class LivePagerAdapter extends FragmentCachePagerAdapter<androidx.fragment.app.Fragment> {
    private BaseLiveFragment readingsFragment;
    private BaseLiveFragment dashboardFragment;
    private BaseLiveFragment graphsFragment;
    private BaseLiveFragment dataFragment;
    private BaseLiveFragment reportsFragment;
    /**
     * Last position passed to getItem or setCurrentIndex; starts at 0.
     */
    private int currentIndex = 0;

    public LivePagerAdapter(FragmentManager fm) {
        super(fm);
        // The tag is the position as a string, "1" here; a fragment found under it is reused as it
        // is and only logged.
        readingsFragment = (BaseLiveFragment) fm.findFragmentByTag(String.valueOf(1));
        if (readingsFragment == null) {
            readingsFragment = ReadingsFragment.newInstance(1, KaneApp.appContext.getString(R.string.fragment_name_readings));
        } else {
            com.norsarix.util.Logger.debug("LPA", "Found old LiveFragmentReadings");
        }

        dashboardFragment = (BaseLiveFragment) fm.findFragmentByTag(String.valueOf(0));
        if (dashboardFragment == null) {
            dashboardFragment = AccountFragment.newInstance(0, KaneApp.appContext.getString(R.string.fragment_name_dashboard));
        } else {
            com.norsarix.util.Logger.debug("LPA", "Found old LiveFragmentDashboard");
        }

        graphsFragment = (BaseLiveFragment) fm.findFragmentByTag(String.valueOf(2));
        if (graphsFragment == null) {
            graphsFragment = GraphsFragment.newInstance(2, KaneApp.appContext.getString(R.string.fragment_name_graphs));
        } else {
            com.norsarix.util.Logger.debug("LPA", "Found old LiveFragmentGraphing");
        }

        reportsFragment = (BaseLiveFragment) fm.findFragmentByTag(String.valueOf(3));
        if (reportsFragment == null) {
            reportsFragment = ReportFragment.newInstance(3, KaneApp.appContext.getString(R.string.fragment_name_reports));
        } else {
            com.norsarix.util.Logger.debug("LPA", "Found old LiveFragmentReports");
        }

        dataFragment = (BaseLiveFragment) fm.findFragmentByTag(String.valueOf(4));
        if (dataFragment == null) {
            dataFragment = DataManagementFragment.newInstance(4, KaneApp.appContext.getString(R.string.fragment_name_data_management));
        } else {
            com.norsarix.util.Logger.debug("LPA", "Found old LiveFragmentDataManagement");
        }
    }

    /**
     * Calls onDeactivated on all five pages. Looping through getItem leaves currentIndex at 4, so
     * the saved index is put back afterwards.
     */
    public void refreshAll() {
        final int currentIndex = getCurrentIndex();
        for (int i = 0; i < getCount(); i++) {
            ((BaseLiveFragment) getItem(i)).onDeactivated();
        }
        setCurrentIndex(currentIndex);
    }

    /**
     * Titles come from the page fragments themselves; positions outside 0 to 4 give null.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return dashboardFragment.getTitle();
            case 1:
                return readingsFragment.getTitle();
            case 2:
                return graphsFragment.getTitle();
            case 3:
                return reportsFragment.getTitle();
            case 4:
                return dataFragment.getTitle();
            default:
                return null;
        }
    }

    /**
     * Any position outside 0 to 4 falls back to the readings page and sets currentIndex to 1.
     */
    @Override
    public androidx.fragment.app.Fragment getItem(int position) {
        switch (position) {
            case 0:
                currentIndex = 0;
                return dashboardFragment;
            case 1:
                currentIndex = 1;
                return readingsFragment;
            case 2:
                currentIndex = 2;
                return graphsFragment;
            case 3:
                currentIndex = 3;
                return reportsFragment;
            case 4:
                currentIndex = 4;
                return dataFragment;
            default:
                currentIndex = 1;
                return readingsFragment;
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Going through getItem rewrites currentIndex with the same value for 0 to 4, while an
     * out-of-range index set through setCurrentIndex turns into 1 here.
     */
    public Fragment getCurrentFragment() {
        return getItem(currentIndex);
    }

    /**
     * Unlike getItem, this leaves currentIndex alone and returns null for pages not attached to an
     * activity and for positions outside 0 to 4.
     */
    public BaseLiveFragment getFragmentIfAdded(int position) {
        switch (position) {
            case 0:
                return dashboardFragment != null && dashboardFragment.isAdded() ? dashboardFragment : null;
            case 1:
                return readingsFragment != null && readingsFragment.isAdded() ? readingsFragment : null;
            case 2:
                return graphsFragment != null && graphsFragment.isAdded() ? graphsFragment : null;
            case 3:
                return reportsFragment != null && reportsFragment.isAdded() ? reportsFragment : null;
            case 4:
                return dataFragment != null && dataFragment.isAdded() ? dataFragment : null;
            default:
                return null;
        }
    }

    /**
     * Same loop as refreshAll but calls onActivated on each page, and it restores the saved index
     * for the same reason.
     */
    public void pauseAll() {
        final int currentIndex = getCurrentIndex();
        for (int i = 0; i < getCount(); i++) {
            ((BaseLiveFragment) getItem(i)).onActivated();
        }
        setCurrentIndex(currentIndex);
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public int getCount() {
        // Fixed at five, matching the cases in getItem, getPageTitle and getFragmentIfAdded.
        return 5;
    }
}
