/*
 * Help screen that shows an info string from resources in onResume and reports a screen view. A
 * FAQ handler opens a web FAQ page chosen by the device language.
 */
package com.pellalia.petzl.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;

import java.util.Locale;

/**
 * Classe affichant les aides a l application
 */
public class HelpActivity extends LampActivity {
	public static final String TAG = HelpActivity.class.getCanonicalName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_help);
		
		mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		TextView versionTv = (TextView) findViewById(R.id.help_activity_version_text);
		versionTv.setText(getString(R.string.live_info));
		mTracker.setScreenName(TAG);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public void onClickFAQ(View view) {
		String faqUrl = "http://www.headlamp-brand.example/en/Sport/FAQ?f=PERFORMANCE_headlamps";
		// The code uppercases the language and then compares it with equalsIgnoreCase, so either
		// step alone would match. For example, a French locale gives "fr", then "FR", which
		// selects the French page.
		String language = Locale.getDefault().getLanguage().toUpperCase();
		if (language.equalsIgnoreCase("FR")) {
			faqUrl ="http://www.headlamp-brand.example/fr/Sport/FAQ?f=PERFORMANCE_headlamps";
		}
		// Any language not listed keeps the English page set as the default above.
		if (language.equalsIgnoreCase("EN")) {
			faqUrl ="http://www.headlamp-brand.example/en/Sport/FAQ?f=PERFORMANCE_headlamps";
		}
		if (language.equalsIgnoreCase("ES")) {
			faqUrl ="http://www.headlamp-brand.example/es/Sport/FAQ?f=PERFORMANCE_headlamps";		}
		if (language.equalsIgnoreCase("DE")) {
			// The German page uses a different path segment from the other languages, not just a
			// different language prefix.
			faqUrl ="http://www.headlamp-brand.example/de/Sport/Haufige-Fragen?f=PERFORMANCE_headlamps";		}
		if (language.equalsIgnoreCase("IT")) {
			faqUrl = "http://www.headlamp-brand.example/it/Sport/FAQ?f=PERFORMANCE_headlamps";		}

		
		  // Opens the page in whatever app handles ACTION_VIEW; if no app can, startActivity
		  // throws ActivityNotFoundException.
		  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(faqUrl));
		  startActivity(intent);
	}
	
}
