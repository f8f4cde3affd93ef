/*
 * Shows two profile pages in a ViewPager, built with ProfilesFragment.newInstance(false) and
 * newInstance(true), switched by a two-button SelectorButtonContainer. The second button and page
 * are blocked unless the LampActivity's BLE service reports STATE_CONNECTED. That status is
 * checked when the UI is built, when the second button is clicked and whenever a page is selected.
 * A receiver registered in onResume and unregistered in onPause reacts to GATT connect and
 * disconnect broadcasts by updating the block and rebuilding the UI through initialize. onCreate
 * must run before initialize, since initialize uses the tracker it sets.
 */
package com.pellalia.petzl.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.custom_widgets.SelectorButtonContainer;
import com.pellalia.petzl.fragments.subfragments.ProfilesFragment;
import com.pellalia.petzl.services.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

public class AllProfilesFragment extends Fragment {

    /**
     * Written only in onPageSelected, with the position of the page just selected.
     */
    private static int indexChoosen;
    private View mRootView;

    private ViewPager mViewPager;
    private SelectorButtonContainer buttonContainer;

    private boolean mustUpdate = false;
    private Tracker mTracker;
    private boolean isConnected;
    public static AllProfilesFragment newInstance() {

        return new AllProfilesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI looks up its views in mRootView, so the view must be inflated before initialize
        // is called.
        mRootView = inflater.inflate(R.layout.fragment_all_profiles, container, false);
        initialize();
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be an AnalyticsApplication, or this cast throws.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView and onResume both call initialize, so the pager gets a fresh adapter and a
        // screen view is sent at each of them.
        initialize();

        // An exception while registering is caught and ignored, so resume goes on without the
        // receiver.
        try {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pellalia.petzl.ble.ACTION_GATT_CONNECTED");
            intentFilter.addAction("com.pellalia.petzl.ble.ACTION_GATT_DISCONNECTED");
            getActivity().registerReceiver(mReceiver, intentFilter);
        } catch (Exception e) {

        }

    }

    public void initialize() {
        // The hosting activity must be a LampActivity, or this cast throws.
        isConnected  =  ((LampActivity)getActivity()).isConnected();
        initUI();
        mTracker.setScreenName("View all profiles");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    public void initUI() {
        mViewPager = (ViewPager) mRootView.findViewById(R.id.all_profiles_fragment_view_pager);
        // A new adapter on each call, so the pages are recreated through getItem.
        mViewPager.setAdapter(new ProfilPagerAdapter(getChildFragmentManager()));

        buttonContainer = (SelectorButtonContainer) mRootView.findViewById(R.id.all_profiles_fragment_container);

         // This local, not the field, decides the block and the restored tab below; it is derived
         // from the BLE service status.
         boolean isConnected = false;

        // Status 2 means the BLE service is connected
        LampActivity activity = ((LampActivity) getActivity());
        if (activity != null) {
            BluetoothLeService bleService = (activity).getBLEService();
            if (bleService != null && bleService.getStatus() == BluetoothLeService.STATE_CONNECTED) {
                isConnected = true;
            }
        }

        // With no connection the second button is blocked, so only the first page can be chosen by
        // button.
        buttonContainer.setBlockSecondValue(!isConnected);

        // Labels and listeners pair by index: index 0 is the Petzl profile and index 1 the custom
        // profile, matching the pager positions.
        List<Integer> labels = new ArrayList<>(2);
        labels.add(R.string.profile_petzl);
        labels.add(R.string.profile_custom);
        List<View.OnClickListener> listeners = new ArrayList<>(2);
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The status is checked again at click time, since the connection can change after
                // initUI ran.
                boolean isConnected = false;

                LampActivity activity = ((LampActivity) getActivity());
                if (activity != null) {
                    BluetoothLeService bleService = (activity).getBLEService();
                    if (bleService != null && bleService.getStatus() == BluetoothLeService.STATE_CONNECTED) {
                        isConnected = true;
                    }
                }
                // Without a connection the click does nothing and the pager stays where it is.
                if(isConnected)
                mViewPager.setCurrentItem(1);
            }
        });

        buttonContainer.addAllButtons(getActivity(), labels, listeners);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any exception while updating the block is ignored; the index and button
                // selection below still update.
                try {
                    boolean isConnected = false;

                    LampActivity activity = ((LampActivity) getActivity());
                    if (activity != null) {
                        BluetoothLeService bleService = (activity).getBLEService();
                        if (bleService != null && bleService.getStatus() == BluetoothLeService.STATE_CONNECTED) {
                            isConnected = true;
                        }
                    }
                    buttonContainer.setBlockSecondValue(!isConnected);
                }catch(Exception e){

                }
                indexChoosen = position;
                // Keeps the button container in step with a page reached by swiping.
                buttonContainer.selectSansListener(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // indexChoosen is static, so the last selected tab survives this fragment being recreated
        // and is restored on every initUI call while connected; it holds only 0 or 1, matching
        // getCount. Without a connection the first tab shows, as the second button is blocked.
        mViewPager.setCurrentItem(isConnected ? indexChoosen : 0);
    }

    /**
     * Selects button 1 when the virtual device's profile is custom, else button 0; does nothing if
     * the activity, virtual device or profile is null.
     */
    public void setCurrentSelectedTab(){

        if(getActivity()!=null && ((LampActivity)getActivity()).getVirtualDevice() !=null && ((LampActivity)getActivity()).getVirtualDevice().
                getProfil()!=null) {
            if (((LampActivity)getActivity()).getVirtualDevice().
                    getProfil().isCustom()) {
                buttonContainer.selectAvecListener(1);
            }
            else
                buttonContainer.selectAvecListener(0);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        try {
            // Unregistering a receiver that was never registered throws in Android; that exception
            // and any other are ignored here.
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {

        }

        super.onPause();


    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.pellalia.petzl.ble.ACTION_GATT_CONNECTED":
                    // buttonContainer is null until the first initUI, so broadcasts before that
                    // are ignored.
                    if (buttonContainer != null) {
                        buttonContainer.setBlockSecondValue(false);
                        initialize();
                    }

                    break;
                case "com.pellalia.petzl.ble.ACTION_GATT_DISCONNECTED":
                    if (buttonContainer != null) {
                        buttonContainer.setBlockSecondValue(true);
                        // If page 1 was showing, moving to page 0 fires onPageSelected(0), which
                        // sets indexChoosen to 0 before initialize rebuilds the UI.
                        buttonContainer.selectSansListener(0);
                        mViewPager.setCurrentItem(0);
                        initialize();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Static, so it holds no reference to the enclosing fragment.
     */
    private static class ProfilPagerAdapter extends FragmentStatePagerAdapter {

        private ProfilPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 creates the custom-profile page (true); position 0 the other (false).
            return ProfilesFragment.newInstance(position == 1);
        }

        @Override
        public int getCount() {
            // Two pages, matching the two buttons and the 0 or 1 values of indexChoosen.
            return 2;
        }
    }

    /**
     * mustUpdate is read and written only through these accessors here.
     */
    public boolean isMustUpdate() {
        return mustUpdate;
    }

    public void setMustUpdate(boolean mustUpdate) {
        this.mustUpdate = mustUpdate;
    }
}
