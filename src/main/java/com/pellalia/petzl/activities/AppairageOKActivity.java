/*
 * Confirms a successful pairing and lets the user rename the lamp. The name field is filled from
 * the virtual device's cached name. If there is none, the name is requested and the LAMP_NAME
 * reply arrives through update. A text watcher keeps the edited name within 12 UTF-8 bytes by
 * reverting edits that exceed it. Validate sends the name only if it changed, then closes.
 */
package com.pellalia.petzl.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.appliances.BleResponseData;
import com.pellalia.petzl.appliances.LampVirtualDevice;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Observable;

/**
 * Activity affichant que l appairage est un succes
 */
public class AppairageOKActivity extends LampActivity implements View.OnClickListener, TextWatcher {
	public static final String TAG = AppairageOKActivity.class.getCanonicalName();
	/** Constantes pour l'Intent */
	public static final String INTENT_PRODUCT_NAME = "name";		// String

	private String beforeChange;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_appairage_ok);
		
		findViewById(R.id.appairage_valider).setOnClickListener(this);
		
		TextView lampName = (TextView) findViewById(R.id.appairage_name_product);
		// The heading is a fixed prefix plus the product name extra.
		lampName.setText("PETZL_" + getString(R.string.label_appairage_ok, getIntent().getStringExtra(INTENT_PRODUCT_NAME)));
		
		// With no virtual device, neither the name request nor the battery/software request is
		// sent, and the field stays empty.
		LampVirtualDevice lampVirtualDevice = getVirtualDevice();
		if (lampVirtualDevice != null) {
			String name = lampVirtualDevice.getLampName();
			if (name != null && !name.isEmpty()) {
				updateLampName(name);
			} else {
				// Asynchronous request; the answer comes back through update as a LAMP_NAME
				// response.
				lampVirtualDevice.requestLampName();
			}
			// Its reply is not handled here and falls into the default branch of update.
			lampVirtualDevice.requestBatterieSoftwareInfo();
		}
		
		((EditText) findViewById(R.id.appairage_name_lampe_edition)).addTextChangedListener(this);
		mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setupUI(findViewById(R.id.linear_appairage_ok));
		
		mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
	}
	
	
	/**
	 * Fills both the heading and the editor; setting the editor's text also runs the text
	 * watcher's length check.
	 */
	private void updateLampName(final String name) {
		TextView lampName = (TextView) findViewById(R.id.appairage_name_lampe);
		lampName.setText(getString(R.string.bonding_success, "PETZL_" + name));
		((EditText) findViewById(R.id.appairage_name_lampe_edition)).setText(name);
	}
	
	@Override
	public void update(Observable observable, final Object data) {
		super.update(observable, data);

		final BleResponseData bleData = (BleResponseData) data;
		switch (bleData.getType()) {
		case BleResponseData.LAMP_NAME:
			// The view change is posted with runOnUiThread so it runs on the main thread, whatever
			// thread sent the notification.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Trims surrounding whitespace from the name the lamp sent before showing it.
					updateLampName(((String) bleData.getData()).trim());
				}
			});
			break;
	
		default:
			break;
		}
		
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.appairage_valider) {
			LampVirtualDevice lampVirtualDevice = getVirtualDevice();
			
			if (lampVirtualDevice != null) {
				// update lamp name
				String newName = ((EditText) findViewById(R.id.appairage_name_lampe_edition)).getText().toString();
				
				// An empty field keeps the lamp's current name.
				if (!newName.isEmpty()) {
					String oldName = lampVirtualDevice.getLampName();
					
					// Sends the new name when none is known (null) or when it differs from the
					// known one.
					if (oldName != null ? !oldName.equals(newName) : true) {
						lampVirtualDevice.setLampName(newName);
					}
				}
			}

			// Closes in every case, including when there is no device or no change.
			finish();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Saves the text as it was before each edit, so afterTextChanged can roll it back.
		beforeChange = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String lampName = ((EditText) findViewById(R.id.appairage_name_lampe_edition)).getText().toString();
		
		try {
			// Counts UTF-8 bytes by hex-formatting them and halving the length. For example, "abc"
			// gives bytes 61 62 63, the hex string "616263" of 6 characters, and 3 bytes.
			int lengthInBytes = String.format("%x", new BigInteger(1, lampName.getBytes("utf-8"))).length() / 2;
			// For example, 11 ASCII letters plus "é" (2 bytes) make 13 bytes, so the edit is
			// reverted. The setText call runs this watcher again with the shorter text.
			if (lengthInBytes > 12) {
				((EditText) findViewById(R.id.appairage_name_lampe_edition)).setText(beforeChange);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	

}
