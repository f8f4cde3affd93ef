/*
 * Shows a lamp profile's static or dynamic variants as an expandable list: each group row carries
 * a mode label, two beam images and the remaining autonomy, and its one child row carries distance
 * and behavior. generateViewFromData builds the rows from the profile.
 * updateInfoDependingOnBattery then fills autonomy, distance and images from the last BatteryInfo
 * on a worker thread and hands the list back to the adapter on the UI thread. While resumed, the
 * fragment observes the lamp device, and battery responses at most every 30 seconds start that
 * update again. The checked row follows mCurrentVariant, set by the TikkaR mode, changeVariant or
 * unselectedAllVariant.
 */
package com.pellalia.petzl.fragments.subfragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.pellalia.dbmodule.Model;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.adapters.AutonomyExpandableListAdapter;
import com.pellalia.petzl.appliances.BleResponseData;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.info.BatteryInfo;
import com.pellalia.petzl.appliances.info.GeneralInfo;
import com.pellalia.petzl.appliances.tikkaR.TikkaRGeneralInfo;
import com.pellalia.petzl.appliances.virtualProfil.VirtualDynamicVariant;
import com.pellalia.petzl.appliances.virtualProfil.VirtualProfil;
import com.pellalia.petzl.appliances.virtualProfil.VirtualStaticVariant;
import com.pellalia.petzl.appliances.virtualProfil.VirtualVariant;
import com.pellalia.petzl.fragments.FragmentVariant;
import com.pellalia.petzl.objects.AutonomyExpandableChildRow;
import com.pellalia.petzl.objects.AutonomyExpandableParentRow;
import com.pellalia.petzl.tools.HoursUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class AutonomyExpandableListFragment extends FragmentVariant implements Observer {
    private static final String TAG = "AELF";

    /**
     * Argument key written by newInstance and read back in onCreate, so the variant kind survives
     * recreation.
     */
    private static final String ARG_IS_VARIANT_DYNAMIC = "is dynamic";
    private boolean isVariantDynamic;
    /**
     * Only passed to the adapter; newInstance sets it on the field alone, not in the arguments.
     */
    private boolean isMain; /**< Is it shown on the main page ? */

    /** Minimum time between two UI updates triggered by battery info (30 seconds). */
    private static final long MIN_TIME_UPDATE_UI_FROM_BATTERY = 30000; // 30 seconds

    /**
     * Index of the group open now; -1 means none is expanded yet.
     */
    private int lastExpandedGroup           = -1;
    /**
     * Written by update on the observer's thread and read by the worker thread in
     * updateInfoDependingOnBattery.
     */
    private BatteryInfo lastBatteryInfo     = null;
    /**
     * Time in milliseconds of the last battery-driven update; 0 lets the next battery info through
     * at once.
     */
    private long lastUpdateUiFromBattery    = 0;

    private VirtualProfil virtualProfil;
    private ExpandableListView mExpandableListView;
    private AutonomyExpandableListAdapter mAdapter;

    /**
     * isDynamic goes both into the arguments and onto the field, so it is known before onCreate
     * runs.
     */
    public static AutonomyExpandableListFragment newInstance(boolean isDynamic, boolean isMain) {
        AutonomyExpandableListFragment fragment = new AutonomyExpandableListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_VARIANT_DYNAMIC, isDynamic);
        fragment.setArguments(args);

        fragment.isVariantDynamic = isDynamic;
        fragment.isMain = isMain;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isVariantDynamic = getArguments().getBoolean(ARG_IS_VARIANT_DYNAMIC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_autonomy_expandable_list, container, false);

        mExpandableListView = (ExpandableListView) view.findViewById(R.id.autonomy_expandable);
        // The host must be a LampActivity, or this cast throws. With no device, no adapter is made
        // and the list stays empty.
        LampVirtualDevice lampVirtualDevice = ((LampActivity) getActivity()).getVirtualDevice();

        if(lampVirtualDevice != null) {
            lastBatteryInfo = lampVirtualDevice.getBatteryInfo();
            virtualProfil = lampVirtualDevice.getProfil();

            GeneralInfo generalInfo = lampVirtualDevice.getGeneralInfo();
            // The lamp's variant number counts from 1 and becomes a 0-based index, only when the
            // lamp's mode matches this list's kind: constante with static, reactive with dynamic.
            // For example, variant 2 on a constante lamp checks index 1 of a static list.
            if(generalInfo instanceof TikkaRGeneralInfo) {
                TikkaRGeneralInfo tikkaRGeneralInfo = (TikkaRGeneralInfo) generalInfo;
                if(tikkaRGeneralInfo.isConstante() && !isVariantDynamic) {
                    mCurrentVariant = tikkaRGeneralInfo.getNumeroVariant() - 1;
                }
                else if(tikkaRGeneralInfo.isReactive() && isVariantDynamic) {
                    mCurrentVariant = tikkaRGeneralInfo.getNumeroVariant() - 1;
                }
            }

            // Must run first: updateInfoDependingOnBattery returns at once while mAdapter is null
            // and only updates rows that already exist.
            generateViewFromData();
            updateInfoDependingOnBattery();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the timestamp lets the first battery info after resuming update the list
        // without waiting 30 seconds.
        lastUpdateUiFromBattery = 0;
        Observable virtualDevice = ((LampActivity) getActivity()).getVirtualDevice();
        if(virtualDevice != null) {
            // Observing only between onResume and onPause keeps battery updates from reaching a
            // paused fragment.
            virtualDevice.addObserver(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Observable virtualDevice = ((LampActivity) getActivity()).getVirtualDevice();
        if(virtualDevice != null) {
            virtualDevice.deleteObserver(this);
        }
    }

    @Override
    public void useCursor(int requestCode, Cursor cursor) {}

    @Override
    public <T extends Model> void useData(int requestCode, T data) {}

    @Override
    public <T extends Model> void useDatas(int requestCode, ArrayList<T> datas) {}

    public void changeProfil(VirtualProfil vProfil) {
        virtualProfil = vProfil;
        // Any exception while rebuilding the rows is dropped. The battery update still runs and
        // keeps the current adapter rows if the rebuild failed.
        try {
            generateViewFromData();
        } catch (Exception e) { }
        updateInfoDependingOnBattery();
    }

    @Override
    public void changeVariant(int variant) {
        mCurrentVariant = variant;
        refreshViewFromData();
    }

    @Override
    public void unselectedAllVariant() {
        // -1 matches no row index, so every row ends up unchecked.
        mCurrentVariant = -1;
        refreshViewFromData();
    }

    /**
     * Updates the remaining autonomy, distance and beam images of each row from the last
     * BatteryInfo, on a background thread. Requests the profile again if a variant is missing.
     */
    private void updateInfoDependingOnBattery() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(lastBatteryInfo == null || virtualProfil == null || mAdapter == null) {
                    return;
                }

                ArrayList<AutonomyExpandableParentRow> data = new ArrayList<>();

                // SparseArray keys are read here as 1, 2, 3 and so on, one per row in list order.
                // A missing key gives null, which marks the row for a profile reload.
                int position = 1;
                boolean needToReloadOneOfVariant = false;
                int badPosition = 0;
                // Iterating a copy keeps the loop apart from the adapter's list, which the UI
                // thread clears and replaces below.
                for (AutonomyExpandableParentRow row : new ArrayList<>(mAdapter.getData())) {
                    data.add(row);

                    VirtualVariant virtualVariant;
                    if(isVariantDynamic) {
                        virtualVariant = virtualProfil.getDynamicVariantes().get(position);
                    } else {
                        virtualVariant = virtualProfil.getStaticVariantes().get(position);
                    }
                    // Variants without guaranteed autonomy got no row in generateViewFromData, so
                    // this row belongs to the next variant that has one.
                    while (virtualVariant != null && virtualVariant.getAutonomieGarantie() == 0) {
                        position++;
                        virtualVariant = (isVariantDynamic ? virtualProfil.getDynamicVariantes() : virtualProfil.getStaticVariantes()).get(position);
                    }

                    if(virtualVariant != null) {
                        // A result of 0 or less is shown as "?" rather than a formatted hour
                        // count.
                        int hour = virtualVariant.getAutonomieRestante(lastBatteryInfo);

                        row.setAutonomyValue(hour > 0 ? HoursUtils.getHours(hour) : String.valueOf('?'));

                        // Exceptions from distance, behavior or image lookups are dropped, so the
                        // row keeps its old values and the other rows still update.
                        try {
                            LampActivity activity = (LampActivity) getActivity();
                            if (activity != null) {
                                for (AutonomyExpandableChildRow child : row.getChildren()) {
                                    child.setDistance(virtualVariant.getDistance(activity.getVirtualDevice()));
                                    child.setBehavior(virtualVariant.getBehavior());
                                }
                            }

                            row.setIds(setImageForBeamImages(virtualVariant));
                        } catch (Exception e) {
                        }
                    } else {
                        // Only the last missing position is kept for the log, and one profile
                        // request is sent however many variants were missing.
                        needToReloadOneOfVariant = true;
                        badPosition = position;
                    }
                    position++;
                }

                try {
                    // getActivity() is null once the fragment is detached, and the
                    // NullPointerException it then causes is caught here.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The rows in data are the same objects that were just updated. The
                            // list is swapped on the UI thread, which reads it; clearing first and
                            // then setting keeps one list of rows in the adapter.
                            mAdapter.getData().clear();
                            mAdapter.setData(data);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                }

                if(needToReloadOneOfVariant) {
                    // A fragment detached meanwhile has no activity and asks nothing.
                    LampActivity activity = (LampActivity) getActivity();
                    LampVirtualDevice lampVirtualDevice = activity != null ? activity.getVirtualDevice() : null;
                    if(lampVirtualDevice != null) {
                        // check the variant
                        Log.e(TAG, "-----------------------------");
                        Log.e(TAG, "- A VARIANT IS NULL | NEED TO RELOAD");
                        Log.e(TAG, "- type: "   + (isVariantDynamic ? "dynamic": "static"));
                        Log.e(TAG, "- position: " + badPosition);
                        Log.e(TAG, "- str: " + (isVariantDynamic ? virtualProfil.getDynamicVariantes() : virtualProfil.getStaticVariantes()).get(badPosition));
                        Log.e(TAG, "-----------------------------");

                        lampVirtualDevice.requestProfil();
                    }
                }
            }
        }).start();
    }

    /**
     * Only toggles checked flags on the rows already built, on the UI thread; here the index
     * counts shown rows only.
     */
    private void refreshViewFromData() {
        if(mAdapter == null) {
            return;
        }

        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    for (AutonomyExpandableParentRow data : mAdapter.getData()) {
                        boolean isChecked = (i == mCurrentVariant);
                        data.setChecked(isChecked);
                        i++;
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void generateViewFromData() {
        // The rows start as a new list each time and replace the adapter's data, so earlier rows
        // and their checked state are dropped.
        ArrayList<AutonomyExpandableParentRow> data = new ArrayList<>(3);

        SparseArray<? extends VirtualVariant> variants;
        if(isVariantDynamic) {
            variants = virtualProfil.getDynamicVariantes();
        } else {
            variants = virtualProfil.getStaticVariantes();
        }

        int position = 0;
        // Walks the entries by index through keyAt, so it does not depend on the keys being
        // consecutive, unlike the battery update.
        for (int i =0 ; i < variants.size(); i++) {
            VirtualVariant virtualVariant = variants.get(variants.keyAt(i));
            // Variants whose guaranteed autonomy is 0 get no row, but position still advances for
            // them.
            if(virtualVariant.getAutonomieGarantie() != 0) {
                AutonomyExpandableParentRow row = new AutonomyExpandableParentRow();

                // Define RESOURCE mode for custom profile
                int modeRID = R.string.value_3;

                // position counts every variant, shown or not, so a skipped first variant makes
                // the first row use the second label. Non-custom profiles get value_1 at position
                // 0, value_2 at 1 unless behavior is 4 or 5, otherwise value_3. Custom profiles
                // get level_1 to level_3. Position 3 or beyond sets 0.
                switch (position) {
                    case 0:
                        modeRID = (!virtualProfil.isCustom()) ? R.string.value_1 : R.string.level_1;
                        break;
                    case 1:
                        if (virtualProfil.isCustom()) {
                            modeRID = R.string.level_2;
                        } else if(virtualVariant.getBehavior() != 5 && virtualVariant.getBehavior() != 4) {
                            modeRID = R.string.value_2;
                        }
                        break;
                    case 2:
                        if (virtualProfil.isCustom()) { modeRID = R.string.level_3; }
                        break;
                    default:
                        modeRID = 0;
                        break;
                }

                /** Set all variables for data*/
                row.setVirtualVariant(virtualVariant);
                row.setModeLabel(getString(modeRID));
                row.setIsModifiable(false);
                row.setIds(setImageForBeamImages(virtualVariant));

                row.setChildren(new ArrayList<AutonomyExpandableChildRow>());
                AutonomyExpandableChildRow child = new AutonomyExpandableChildRow();
                // Needs the LampActivity to be attached; unlike the battery update, nothing here
                // checks for a null activity.
                child.setDistance(virtualVariant.getDistance(((LampActivity) getActivity()).getVirtualDevice()));
                child.setBehavior(virtualVariant.getBehavior());
                row.getChildren().add(child);

                data.add(row);

                // Set the right checked for first time
                if(position == mCurrentVariant) {
                    row.setChecked(true);
                }
            }
            position++;
        }
        // The adapter is made and attached once; later calls only swap its data and notify it on
        // the UI thread.
        if (mAdapter == null) {
            mAdapter = new AutonomyExpandableListAdapter(this, isMain);
            mAdapter.setData(data);
            mExpandableListView.setAdapter(mAdapter);
        } else {
            mAdapter.setData(data);

            try {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (NullPointerException e) {
            }
        }

        // Set auto-collapse for group view
        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (lastExpandedGroup != -1 && groupPosition != lastExpandedGroup)
                    mExpandableListView.collapseGroup(lastExpandedGroup);
                lastExpandedGroup = groupPosition;
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        if(!(data instanceof BleResponseData)) { return; }
        BleResponseData responseData = (BleResponseData) data;
        // 5: battery info response
        if(responseData.getType() == BleResponseData.BATTERY_INFO) {
            BatteryInfo batteryInfo = (BatteryInfo) responseData.getData();
            // Battery info inside the 30 second window is dropped, not stored. With the last
            // update at 0 s, info at 20 s is ignored and info at 31 s is kept.
            boolean isTimeIsExpired = System.currentTimeMillis() - lastUpdateUiFromBattery >= MIN_TIME_UPDATE_UI_FROM_BATTERY;
            if(isTimeIsExpired) {
                lastUpdateUiFromBattery = System.currentTimeMillis();
                lastBatteryInfo = batteryInfo;
                updateInfoDependingOnBattery();
            }
        }
    }

    /**
     * Returns drawable ids in the order large, then pointu. A missing drawable gives id 0.
     */
    public int[] setImageForBeamImages(VirtualVariant virtualVariant) {
        int pointu;
        int large;
        // Any variant that is not static is cast to VirtualDynamicVariant, whose max thresholds
        // stand in for the beam values.
        if(virtualVariant instanceof VirtualStaticVariant) {
            VirtualStaticVariant virtualStaticVariant = (VirtualStaticVariant) virtualVariant;
            pointu = virtualStaticVariant.getPointu();
            large = virtualStaticVariant.getLarge();
        }
        else {
            VirtualDynamicVariant virtualDynamicVariant = (VirtualDynamicVariant) virtualVariant;
            pointu = virtualDynamicVariant.getSeuil_max_pointu();
            large = virtualDynamicVariant.getSeuil_max_large();
        }

        // Values from 1 to 49 are raised to 50 and values over 1000 capped at 1000; 0 and negative
        // values are left as they are.
        if(pointu > 0 && pointu < 50) {
            pointu = 50;
        }
        else if(pointu > 1000) {
            pointu = 1000;
        }
        if(large > 0 && large < 50) {
            large = 50;
        }
        else if(large > 1000) {
            large = 1000;
        }

        // Rounds to the nearest hundred, then scales by 10 to match the drawable names. For
        // example 260 becomes 3.1, then 3, then 30 (pointu30); 50 becomes 1, then 10; 1000 becomes
        // 10, then 100; 0 becomes pointu0.
        pointu = (int) ((pointu/100f) + 0.5f);
        large  = (int) ((large/100f)  + 0.5f);

        pointu = pointu*10;
        large = large*10;
        // getResources() and getActivity() need an attached fragment, so calls after detaching
        // fail here.
        int pointuId = getResources().getIdentifier("pointu" + pointu, "drawable", getActivity().getPackageName());
        int largeId  = getResources().getIdentifier("large"  + large, "drawable", getActivity().getPackageName());
        return new int[]{largeId, pointuId};
    }

}
