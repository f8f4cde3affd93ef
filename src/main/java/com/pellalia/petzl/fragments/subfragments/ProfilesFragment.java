/*
 * Lists the lamp's custom or factory profiles from a database cursor, and the list is queried
 * again on every resume. initUI posts the query on a Handler. It picks the custom or factory
 * query, and the Nao variant when the activity's device is a NaoPlusVirtualDevice. The cursor
 * arrives in useCursor, which builds a CursorAdapterProfilesFragment marked with the current BLE
 * connection state. A broadcast receiver, registered in onCreate and removed in onDestroy, reruns
 * the same preparation on GATT connect and disconnect. The dialog field is dismissed on pause, on
 * an empty result, or once the adapter reports its first row.
 */
package com.pellalia.petzl.fragments.subfragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.pellalia.dbmodule.DBFragment;
import com.pellalia.dbmodule.Model;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.activities.ProfilActivity;
import com.pellalia.petzl.adapters.CursorAdapterProfilesFragment;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.custom_widgets.ListViewForJuxtaposateItem;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.services.BluetoothLeService;
import com.pellalia.petzl.tools.LightUtils;

import java.util.ArrayList;

/**
 * Class ProfilesFragment
 * Description fragment gestion de la liste des profils (personnalisés ou usine) de l'écran principal
 */
public class ProfilesFragment  extends DBFragment {

    /**
     * Set by newInstance and read again from the arguments in onCreate, so the choice survives
     * recreation of the fragment.
     */
    private boolean mIsProfilCustom;

    private AlertDialog dialog;

    private ListView mList;

    private static final String SAVE_IS_CUSTOM = "is custom";

    // Requests
    private static final int REQUEST_PROFIL = 1;

    /**
     * Bound to the looper of the thread that constructs the fragment, and profile queries posted
     * to it run there.
     */
    private Handler mHandler = new Handler();

    private Cursor mCursor;

    private View mRootView;

    /**
     * Delegate method for fragment instantiation
     *
     * @param profilCustom if custom profil list (true), or factory one (false)
     * @return the profil fragment
     */
    public static ProfilesFragment newInstance(boolean profilCustom) {
        final ProfilesFragment fragment = new ProfilesFragment();
        fragment.mIsProfilCustom = profilCustom;
        // Save in bundle
        final Bundle args = new Bundle(1);
        args.putBoolean(SAVE_IS_CUSTOM, profilCustom);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @see DBFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Registration errors are swallowed. The receiver lives from onCreate to onDestroy, so
            // connection changes rebuild the list even while the fragment is paused.
            getActivity().registerReceiver(mReceiver, getFilter());
        } catch (Exception e) {
            // Nothing to do
        }

        // Load params
        if (getArguments() != null) {
            mIsProfilCustom = getArguments().getBoolean(SAVE_IS_CUSTOM);
        }

    }

    @Override
    public void onDestroy() {

        try {
            // The try also covers the case where registration in onCreate failed, since
            // unregistering a receiver that is not registered throws.
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // Nothing to do
        }
        super.onDestroy();
    }

    /**
     * @see DBFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        //On inflate le layout
        mRootView = inflater.inflate(R.layout.profiles_fragment, container, false);

        return mRootView;

    }

    @Override
    public void onResume() {
        super.onResume();

        // On initialise la vue
        prepareUI();
    }

    private void prepareUI() {
        initUI();

        // Get and configure list
        ListViewForJuxtaposateItem listView = (ListViewForJuxtaposateItem) mRootView.findViewById(R.id.profiles_fragment_liste);
        // Connected means a BLE service exists and its status is anything other than
        // STATE_DISCONNECTED.
        listView.setIsConnected(((LampActivity)getActivity()).getBLEService() != null && ((LampActivity)getActivity()).getBLEService().getStatus() != BluetoothLeService.STATE_DISCONNECTED);
        // Reload ui
        listView.invalidate();
        // invalidateViews rebuilds the visible rows with the new connection flag.
        listView.invalidateViews();
    }

    @Override
    public void onPause() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onPause();
    }

    @Override
    public <T extends Model> void useData(int requestCode, T data) {
    }

    @Override
    public <T extends Model> void useDatas(int requestCode, ArrayList<T> datas) {
    }

    @Override
    public void useCursor(int requestCode, Cursor cursor) {

        if (requestCode == REQUEST_PROFIL) {
            // Close alert popup
            if (cursor == null || !cursor.moveToFirst()) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }

            // Closes the dialog once the adapter reports that its first row has been shown.
            final CursorAdapterProfilesFragment.OnFirstRowShowed listener = new CursorAdapterProfilesFragment.OnFirstRowShowed() {

                @Override
                public void onRowShowed() {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            };

            mCursor = cursor;
            mList = (ListView) mRootView.findViewById(R.id.profiles_fragment_liste);

            final CursorAdapterProfilesFragment adapter = new CursorAdapterProfilesFragment((LampActivity) getActivity(), cursor, listener);
            // Enable if is connected
            adapter.setIsConnected(!(((LampActivity)getActivity()).getBLEService() == null || ((LampActivity)getActivity()).getBLEService().getStatus() == BluetoothLeService.STATE_DISCONNECTED));
            adapter.setListe(this);
            adapter.notifyDataSetInvalidated();
            mList.setAdapter(adapter);

        }

    }

    /**
     * mList is assigned only in useCursor, so this relies on at least one cursor having been
     * delivered.
     */
    public void refreshList() {
        initUI();
        mList.invalidateViews();
    }

    /**
     * Fonction gérant l'initialisation de la liste.
     * On y fait appel pour l'initialisation de la liste à l'affichage de l'activité ou pour le rafraichissement après changement d'état de la connexion.
     */
    public void initUI() {
        // Evaluated once, before posting, so the posted query uses the device type from the moment
        // of this call.
        final boolean isNao = ((LampActivity) getActivity()).getVirtualDevice() instanceof NaoPlusVirtualDevice;
        if (mIsProfilCustom) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Exceptions are swallowed, so a failed query delivers no cursor and the list
                    // keeps its previous adapter.
                    try {
                        if (isNao) {
                            Profil.getCursorAllProfilCustomSortedNao(ProfilesFragment.this, REQUEST_PROFIL, LightUtils.getIdCurrentProfil());
                        } else {
                            Profil.getCursorAllProfilCustomSorted(ProfilesFragment.this, REQUEST_PROFIL, LightUtils.getIdCurrentProfil());
                        }

                    } catch (Exception e) {}
                }

            });

            // The add entry exists only on the custom list. It opens ProfilActivity, and the
            // resume afterwards reloads the list.
            mRootView.findViewById(R.id.profiles_fragment_layout_ajouter).setVisibility(View.VISIBLE);
            ((ImageView) mRootView.findViewById(R.id.profiles_fragment_icon_ajouter)).setColorFilter(getResources().getColor(R.color.petzl_orange));
            mRootView.findViewById(R.id.profiles_fragment_layout_ajouter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(getActivity().getBaseContext(), ProfilActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isNao) {
                            Profil.getCursorAllProfilFactorySortedNao(ProfilesFragment.this, REQUEST_PROFIL, LightUtils.getIdCurrentProfil());
                        } else {
                            Profil.getCursorAllProfilFactorySorted(ProfilesFragment.this, REQUEST_PROFIL, LightUtils.getIdCurrentProfil());
                        }

                    } catch (Exception e) {}
                }

            });
        }
    }

    public ListView getmList() {
        return mList;
    }

    /**
     * Only these two actions reach mReceiver, and both are matched by name in its switch.
     */
    public IntentFilter getFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.pellalia.petzl.ble.ACTION_GATT_CONNECTED");
        filter.addAction("com.pellalia.petzl.ble.ACTION_GATT_DISCONNECTED");
        return filter;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Both actions run the same prepareUI, which queries again and reapplies the
            // connection flag.
            switch (action) {

                case "com.pellalia.petzl.ble.ACTION_GATT_DISCONNECTED": {
                    prepareUI();
                    break;
                }

                case "com.pellalia.petzl.ble.ACTION_GATT_CONNECTED": {
                    prepareUI();
                    break;
                }
            }
        }
    };

}
