/*
 * Screen shown when pairing fails, offering cancel or retry. The INTENT_ERREUR extra selects
 * whether the error texts or the plain label are shown. A later connection-state notification
 * reporting a connection closes the screen. The buttons reset the BLE service through the
 * superclass, with or without restarting, and set the auto-trigger flag for the next scan.
 */
package com.pellalia.petzl.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.appliances.BleResponseData;

import java.util.Observable;

/**
 * Activity affiche lors d'un probleme d appairage
 */
public class AppairageProblemeActivity extends LampActivity implements View.OnClickListener {
	public static final String TAG = AppairageProblemeActivity.class.getCanonicalName();
	/** Constantes pour l'Intent */
	public static final String INTENT_PRODUCT_NAME = "name";		// String
	public static final String INTENT_ERREUR = "erreur";		// Boolean
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_appairage_probleme);
		
		Log.e("AppairageProbleme", "-------------------");
		Log.e("AppairageProbleme", "onCreate");
		Log.e("AppairageProbleme", "-------------------");
		
		findViewById(R.id.appairage_probleme_annuler).setOnClickListener(this);
		findViewById(R.id.appairage_probleme_recommencer).setOnClickListener(this);
		// A missing extra counts as false, which selects the plain label branch.
		if (getIntent().getBooleanExtra(INTENT_ERREUR, false)) {
			TextView productName = (TextView) findViewById(R.id.appairage_name_product);
			productName.setText(getString(R.string.label_appairage_erreur, getIntent().getStringExtra(INTENT_PRODUCT_NAME)));
			
			TextView message = (TextView) findViewById(R.id.appairage_probleme_message);
			message.setText(getString(R.string.bonding_ble_error_view_text, getIntent().getStringExtra(INTENT_PRODUCT_NAME)));
		} else {
			TextView productName = (TextView) findViewById(R.id.appairage_name_product);
			productName.setText(getString(R.string.label_appairage_ok, getIntent().getStringExtra(INTENT_PRODUCT_NAME)));
		}
		mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mTracker.setScreenName(TAG);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		// A payload that is not BleResponseData, or null data, is caught and printed instead of
		// crashing the observer.
		try{
			BleResponseData bleData = (BleResponseData) data;
			
			switch (bleData.getType()) {
			case BleResponseData.CONNECTION_STATE:
				// The lamp has connected after all, so this screen is no longer needed.
				if ((Boolean) bleData.getData()) {
					finish();
				}
				
				break;
	
			default:
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		// isConnecting is cleared on any click, before the check below.
		isConnecting=false;
		// The switch sits inside this check, so the buttons act only while a TabHostActivity
		// instance exists; otherwise a click just clears isConnecting.
		if(TabHostActivity.getInstance()!=null){
			TabHostActivity.getInstance().setConnecting(true);
		switch (view.getId()) {
		case R.id.appairage_probleme_annuler:
			// Cancel blocks the next automatic trigger on scan and resets the service with false.
			mBlockNextAutoTriggerOnScan = true;
			resetService(false);
			finish();
			break;
		case R.id.appairage_probleme_recommencer:
			// Retry leaves auto-trigger enabled and resets the service with true.
			mBlockNextAutoTriggerOnScan = false;
			resetService(true);
			finish();
			break;
	
		default:
			break;
		}
		}
	}

}
