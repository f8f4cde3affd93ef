/*
 * Screen shown while a lamp pairs with the app; it waits for one of three outcomes and then
 * replaces itself with the next screen. An auth-complete broadcast, received only between onResume
 * and onPause, or an already-bonded BLE response leads to the success screen. A connection-state
 * notification saying the lamp is not bonded leads to the problem screen. Each hop forwards the
 * product name extra and finishes this activity. The lamp picture depends on whether the
 * superclass's virtual device is the NAO+ type.
 */
package com.pellalia.petzl.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.appliances.BleResponseData;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.services.BluetoothLeService;

import java.util.Observable;

/**
 * Activity affichee lors de l'appairage de la lampe a l'application
 */
public class AppairageActivity extends LampActivity implements View.OnClickListener {
	public static final String TAG = AppairageActivity.class.getCanonicalName();
	/** Constantes pour l'Intent */
	public static final String INTENT_PRODUCT_NAME = "name";		// String
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.e(TAG, "onCREATE");

        setContentView(R.layout.activity_appairage);

        TextView productTextView = (TextView) findViewById(R.id.appairage_name_product);
        // The product name extra is formatted into the label; if the extra is missing, the
        // formatted text shows "null".
        productTextView.setText(getString(R.string.label_appairage, getIntent().getStringExtra(INTENT_PRODUCT_NAME)));
        
        findViewById(R.id.activity_appairage_framelayout_annuler).setOnClickListener(this);
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
    }

    @Override
    protected void onResume() {
    	super.onResume();
		// Registered here and unregistered in onPause, so the broadcast is only acted on while the
		// screen is visible. The calls must stay paired, because unregisterReceiver throws if the
		// receiver is not registered.
		registerReceiver(mReceiver, new IntentFilter(
				BluetoothLeService.DEVICE_AUTH_COMPLETE));
		// Si c'est une NAO+
		if (mVirtualDevice instanceof NaoPlusVirtualDevice) {
			((ImageView) findViewById(R.id.appairage_lampe_image)).setImageResource(R.drawable.nao_bonding);
		} else {
			((ImageView) findViewById(R.id.appairage_lampe_image)).setImageResource(R.drawable.appairage);
		}
        
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
    }

    @Override
    protected void onPause() {
		// Unregisters before super.onPause, while the receiver is still registered.
		unregisterReceiver(mReceiver);
    	super.onPause();
    }
    
    @Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		// Every notification reaching this observer must carry a BleResponseData, or the cast
		// throws.
		BleResponseData bleData = (BleResponseData) data;
		
		switch (bleData.getType()) {
		case BleResponseData.CONNECTION_STATE:
			// Only a false state moves on. A true state leaves the screen waiting for the
			// broadcast or the already-bonded response.
			boolean isBonded = (boolean) bleData.getData();
			
			if (!isBonded) {
				Intent intent = new Intent(getBaseContext(), AppairageProblemeActivity.class);
				// Uses the success screen's key constant; all three pairing screens define it as
				// the same "name" string, so the problem screen reads it back.
				intent.putExtra(AppairageOKActivity.INTENT_PRODUCT_NAME, getIntent().getStringExtra(INTENT_PRODUCT_NAME));
				
				startActivity(intent);
				finish();
			}
			
			break;
		// The lamp reports it is already bonded, so the flow skips straight to the success screen.
		case BleResponseData.SECURITY_KEY_RESPONSE_ALREADY_BONDING:
			Intent intent = new Intent(getBaseContext(), AppairageOKActivity.class);
			intent.putExtra(AppairageOKActivity.INTENT_PRODUCT_NAME, getIntent().getStringExtra(INTENT_PRODUCT_NAME));
			startActivity(intent);
			finish();
			
			break;

		default:
			break;
			
		}
	}

	@Override
	public void onClick(View view) {
		// Both cancel ids just close the screen, with no reset of the BLE link here.
		if(view.getId() == R.id.activity_appairage_annuler || view.getId() == R.id.activity_appairage_framelayout_annuler){
			finish();
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch(action){
				case BluetoothLeService.DEVICE_AUTH_COMPLETE :
					Intent okIntent = new Intent(getBaseContext(), AppairageOKActivity.class);
					okIntent.putExtra(AppairageOKActivity.INTENT_PRODUCT_NAME, getIntent().getStringExtra(INTENT_PRODUCT_NAME));
					startActivity(okIntent);
					finish();
					
					break;
            }
            
		}
	};
}
