/*
 * Launches the app: starts Crashlytics and Analytics exception reporting, then either loads the
 * profiles table or goes straight on. When the KEY_INIT_DB_FLAG extra is absent or true,
 * initDataBase asks the database module for table 1 of Profil. The rows come back in useDatas,
 * which on a background thread seeds the built-in profiles from XML assets if the table is empty
 * and then calls goToTabHost. goToTabHost opens the tutorial while its preference flag is unset or
 * true, and otherwise the tab host.
 */
package com.pellalia.petzl.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellalia.dbmodule.DBFragmentActivity;
import com.pellalia.dbmodule.DBInfo;
import com.pellalia.dbmodule.Model;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.database.InfoDataBase;
import com.pellalia.petzl.database.model.Profil;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends DBFragmentActivity {
    public final static String TAG = MainActivity.class.getSimpleName();
    /**
     * Intent extra read in onCreate; a missing extra defaults to true, so a plain launch loads the
     * database.
     */
    public static final String KEY_INIT_DB_FLAG = "initDatabase";
    private static final int ENABLE_BT_REQ = 0;
    private Tracker mTracker;

    @Override
    protected DBInfo getDBInfo() {
        return InfoDataBase.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        // Get the Analytics tracker to report app starts & uncaught exceptions
        // etc.
        mTracker = ((AnalyticsApplication) getApplication())
                .getDefaultTracker();

        mTracker.enableExceptionReporting(true);
        if (getIntent().getBooleanExtra(KEY_INIT_DB_FLAG, true)) {
            initDataBase();
        } else {
            goToTabHost();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Send a screen view.
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void useCursor(int id, Cursor c) {
    }

    @Override
    public <T extends Model> void useData(int id, T data) {
    }

    /**
     * Receives the rows of the table requested in initDataBase; id 1 matches that request and any
     * other id is ignored.
     */
    @Override
    public <T extends Model> void useDatas(final int id, final ArrayList<T> datas) {
        Log.d(TAG, "useDatas, id: " + id + ", datas: " + datas.toString());
        // Seeding and navigation run on a new thread, so the XML parsing and database writes stay
        // off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "useDatas, id: " + id + ", datas: " + datas.toString());
                switch (id) {
                    case 1: // profiles table
                        // Profiles are seeded only when the table is empty, so the eleven asset
                        // files are loaded once. An IOException on any file skips the remaining
                        // files, but goToTabHost still runs afterwards.
                        if (datas.isEmpty()) {
                            try {
                                Profil.createProfilFromXml(MainActivity.this, getResources().getAssets().open("Multiactivities_v2.xml"));
                                Profil.createProfilFromXml(MainActivity.this, getResources().getAssets().open("Alpinisme.xml"));
                                Profil.createProfilFromXml(MainActivity.this, getResources().getAssets().open("Trail-running.xml"));
                                Profil.createProfilFromXml(MainActivity.this, getResources().getAssets().open("Trekking.xml"));
                                Profil.createProfilFromXml(MainActivity.this, getResources().getAssets().open("Bivouac_v2.xml"));
                                Profil.createProfilFromXml(MainActivity.this, getResources().getAssets().open("Multiactivities_nao.xml"));
                                Profil.createProfilFromXml(MainActivity.this, getResources().getAssets().open("Alpinisme_nao.xml"));
                                Profil.createProfilFromXml(MainActivity.this, getResources().getAssets().open("Trail-running_nao.xml"));
                                Profil.createProfilFromXml(MainActivity.this, getResources().getAssets().open("Trekking_nao.xml"));
                                Profil.createProfilFromXml(MainActivity.this, getResources().getAssets().open("Bivouac_v2_nao.xml"));
                                Profil.createProfilFromXml(MainActivity.this, getResources().getAssets().open("VTT_nao.xml"));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }


                        goToTabHost();
                        break;
                }
            }
        }).start();
    }

    /**
     * The tutorial is started without finishing this activity, which stays beneath it; the tab
     * host path finishes this activity so back does not return to it.
     */
    private void goToTabHost() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showTuto = prefs.getBoolean(TutorialActivity.KEY_SHOW_TUTO, true);
        if (showTuto) {
            Intent tutoIntent = new Intent(this, TutorialActivity.class);
            startActivity(tutoIntent);
        } else {
            Intent tabHostIntent = new Intent(this, TabHostActivity.class);
            startActivity(tabHostIntent);
            finish();
        }
    }

    private void initDataBase() {
        // The request id 1 is the one useDatas switches on.
        Model.getTable(this, Profil.class, 1);
    }


}
