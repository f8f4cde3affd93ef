/*
 * Shows a tinted background and a circled image. Tapping the image opens the Live2Fragment
 * activity only when the lamp's general info and profile are loaded and the general info is not
 * red; otherwise it shows an alert explaining which case applies. The tracker comes from the
 * application in onCreate and logs a screen view on each resume.
 */
package com.pellalia.petzl.fragments;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.activities.Live2Fragment;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.custom_widgets.CircleAroundImage;
import com.pellalia.petzl.custom_widgets.CustomAlertDialog;

/**
 * Placeholder tab whose button opens the Live2Fragment activity.
 */
public class LiveFragment extends Fragment {
	
	/**
	 * Full class name, also used as the analytics screen name in onResume.
	 */
	public static final String TAG = LiveFragment.class.getName();

	private View mRootView;
	private Tracker mTracker;
    
   public static LiveFragment getInstance() {
	   return new LiveFragment();
   }
   
   @Override
   public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
	   
	   mRootView = inflater.inflate(R.layout.fragment_live, null);
	   initUI();
   	return mRootView;
   }
   
	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
	}
   
   @Override
   public void onResume() {
       super.onResume();
	   mTracker.setScreenName(TAG);
	   mTracker.send(new HitBuilders.ScreenViewBuilder().build());
   }
   
    private void initUI() {
    	
        Drawable d = getResources().getDrawable(R.drawable.background_live);
        // The grey tint is applied to the drawable in LIGHTEN mode before it becomes the main
        // layout's background.
        d.setColorFilter(getResources().getColor(R.color.petzl_tint_grey_26), PorterDuff.Mode.LIGHTEN);
    	mRootView.findViewById(R.id.fragment_live_main_layout).setBackground(d);

    	CircleAroundImage fragmentLiveImage = (CircleAroundImage) mRootView.findViewById(R.id.fragment_live_image);
    	// The circle colour is passed as a color resource id, not a resolved color value.
    	fragmentLiveImage.setBitmapAndColorCircle(BitmapFactory.decodeResource(getResources(), R.drawable.icone_breath_live), R.color.petzl_orange);
    	fragmentLiveImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LampVirtualDevice lampVirtualDevice = ((LampActivity) getActivity()).getVirtualDevice();
				// Data counts as loaded only when the device, its general info and its profile are
				// all non-null. Without all three, the attention message is shown.
				final boolean lampDataLoaded = lampVirtualDevice != null && lampVirtualDevice.getGeneralInfo() != null && lampVirtualDevice.getProfil() != null;
				int labelId = R.string.info_live_attention;
				boolean ok = false;
				// Once data is loaded, the red state is the only remaining reason to refuse. So
				// the label switches to the red message, and ok is true only when isRed() is
				// false.
				if (lampDataLoaded) {
					labelId = R.string.info_live_red;
					ok = !lampVirtualDevice.getGeneralInfo().isRed();
				}

				if (ok) {
					Intent intent = new Intent(getActivity().getBaseContext(), Live2Fragment.class);
					startActivity(intent);
				} else {
					CustomAlertDialog.getAlertDialog(getActivity(), labelId, R.string.ok, 0, null, null).show();
				}

			}
		});
    }
}
