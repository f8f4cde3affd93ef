/*
 * Shows the activity_no_lamp_detected layout, whose back control only finishes the activity, and
 * reports a screen view under the class name to Analytics on every resume. The tracker is taken
 * from the application in onCreate, before onResume uses it.
 */
package com.pellalia.petzl.activities;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;

public class NoLampDetectedActivity extends LampActivity {
	public final static String TAG = NoLampDetectedActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_lamp_detected);

		findViewById(R.id.no_lamp_detected_retour).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// Obtain the shared Tracker instance.
		mTracker = ((AnalyticsApplication) getApplication())
				.getDefaultTracker();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Send a screen view.
		mTracker.setScreenName(TAG);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
