/*
 * Hosts the BLE lamp-scan fragment. onCreate inflates the layout, fetches the tracker and adds the
 * fragment to the container under its tag. onResume reports a screen view. The fragment calls back
 * here when the user refuses to enable Bluetooth, and the fragment is then removed by its tag.
 */
package com.pellalia.petzl.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.fragments.ChooseLampFragment;

public class ChooseLampActivity extends LampActivity implements ChooseLampFragment.OnBleDevicesScanFragmentListener {
	public static final String TAG = ChooseLampActivity.class.getCanonicalName();
    public final static String INTENT_OUT_MAC_ADDRESS = "mac";
	public final static String INTENT_OUT_FID = "fid";
    public final static String INTENT_OUT_POS = "pos";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_lamp_activity);

        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        /** Creation du scan ble */
		ChooseLampFragment fragment;
		// A failure to create or commit the fragment is only printed, which leaves the container
		// empty.
		try {
			fragment = ChooseLampFragment.newInstance();
			getFragmentActivity().getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment, ChooseLampFragment.TAG).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}    }

    @Override
    protected void onResume() {
        super.onResume();
        
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
    }

	@Override
	public void onBleRequestEnableCanceled() {
    	// Removes the scan fragment when the user declines to enable Bluetooth. It was added
    	// without a back stack entry, so it is removed by its tag.
    	Fragment fragment = getSupportFragmentManager().findFragmentByTag(ChooseLampFragment.TAG);
    	// The lookup is null when the fragment was never added, for example if creating it failed
    	// in onCreate.
    	if (fragment != null)
    		getSupportFragmentManager().beginTransaction().remove(fragment).commit();
	}

}
