/*
 * Shows the about screen. onCreate inflates the layout and fetches the shared tracker. Each
 * onResume writes a fixed version text into the view and reports a screen view under the class's
 * canonical name.
 */
package com.pellalia.petzl.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;

/** 
 * Activity presentant des informations sur la version de l appli
 */
public class AProposActivity extends LampActivity {
	public static final String TAG = AProposActivity.class.getCanonicalName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_apropos);
		
		mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		TextView versionTv = (TextView) findViewById(R.id.apropos_activity_version_text);
		// Hard-coded literal, not read from the package info.
		versionTv.setText("Version 0.402 build 264");
		
		mTracker.setScreenName(TAG);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
	}
	
	
	
}
