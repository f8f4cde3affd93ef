/*
 * Runs a lamp's live mode: a slider and a glow view set a brightness percentage, which is turned
 * into an autonomy value that is sent to the lamp's virtual device and shown as remaining hours.
 * getInfoFromLamp reads the current variant from the device profile, starts live mode once,
 * computes the autonomy bounds, positions the slider and registers the fragment as observer so
 * update() receives BLE responses. Sends to the lamp are throttled to one per 200 ms: a value that
 * arrives too soon is parked in infoEnAttente and sent by a self-reposting runnable on mHandler.
 * Live mode ends on disconnect, on a variant change, through quitterLive and in onDestroy.
 */
package com.pellalia.petzl.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.appliances.BleResponseData;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.calculators.Autonomie;
import com.pellalia.petzl.appliances.info.BatteryInfo;
import com.pellalia.petzl.appliances.info.GeneralInfo;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusGeneralInfo;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.appliances.tikkaR.TikkaRGeneralInfo;
import com.pellalia.petzl.appliances.virtualProfil.VirtualDynamicVariant;
import com.pellalia.petzl.appliances.virtualProfil.VirtualProfil;
import com.pellalia.petzl.appliances.virtualProfil.VirtualStaticVariant;
import com.pellalia.petzl.appliances.virtualProfil.VirtualVariant;
import com.pellalia.petzl.custom_widgets.CircularProgressBar;
import com.pellalia.petzl.custom_widgets.CustomSlidingTabLayout;
import com.pellalia.petzl.custom_widgets.LueurView;
import com.pellalia.petzl.custom_widgets.RegletteLive;
import com.pellalia.petzl.tools.HoursUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements OnClickListener with an empty body; as a touch listener it forwards every event to
 * the slider found under the touched view.
 */
public class Live2Fragment extends Fragment implements Observer, View.OnClickListener, View.OnTouchListener {

    public static final String TAG = Live2Fragment.class.getCanonicalName();

    /**
     * Number of swipe steps across the slider range; with minPourcentage at 0 each step moves the
     * slider by 1 / 5 = 0.2.
     */
    private static final int NBE_STEP = 5;
    /**
     * Longest touch, in milliseconds, that still counts as a swipe in the glow view's listener.
     */
    private static final long MAX_TIME = 300;
    /**
     * Minimum gap in milliseconds between two sends to the lamp, and also the period of the
     * pending-value runnable.
     */
    private static final long TIME_MIN_BETWEEN_UPDATE = 200l;
    /**
     * Static, so it is shared by every instance; reset in onResume, and the first three autonomy
     * refreshes show currentAutoRest instead of the slider-derived value.
     */
    private static int sliderUpdateCount = 0;

    /**
     * Last battery info shown; it lets updateBattery skip a redraw when the level is unchanged,
     * and it must be non-null before updateAutonomieForBattery does anything.
     */
    private BatteryInfo lastBatteryInfo;
    /**
     * Lower bound of the slider; it starts at 0.05 and getInfoFromLamp sets it to 0 once bounds
     * are known.
     */
    private float minPourcentage = 0.05f;
    /**
     * Slider position from 0 to 1; a higher value means a brighter beam and so less autonomy,
     * because autonomy = width × (1 - position) + minimum.
     */
    private float mPourcentageLuminosite = minPourcentage;
    /**
     * While this stays 0, updateAutonomieForBattery does nothing, so no autonomy is sent or shown
     * before getInfoFromLamp has set bounds.
     */
    private int minAutonomie = 0;
    /**
     * Holds the width of the autonomy range (upper bound minus lower bound), not the upper bound
     * itself.
     */
    private int maxAutonomie = 0;
    /**
     * Guaranteed autonomy of the current variant scaled by the battery level in base 1, shown
     * during the first slider refreshes.
     */
    private int currentAutoRest;
    /**
     * Distance minimale parcourue par le doigt sur l'ecran pour faire un step + ou - haut/bas
     */
    private int mMinDistanceForChangeStep;

    private View view;
    /**
     * General info captured at resume; update() compares its variant number with the device's
     * latest one to detect a variant change.
     */
    private GeneralInfo info;
    private CustomSlidingTabLayout.InternalViewPagerListener tabLayout;
    /**
     * Une simple flag pour empecher le relancement du runnable
     */
    private boolean modeLiveActive = false;

    /**
     * Handle pour lancer ou arreter les message du runnable
     */
    private Handler mHandler = new Handler();

    /**
     * Runnable qui envoie periodiquement a la lampe l'autonomie mise en attente
     */
    private Runnable mRunnableUpdateModeLiveActive = new Runnable() {
        @Override
        public void run() {
            // Sends only when a value is pending and more than 200 ms have passed since the last
            // send; 0 marks "nothing pending", so an autonomy of 0 is never queued here.
            if (infoEnAttente != 0 && (System.currentTimeMillis() - lastTimeUpdateLamp) > TIME_MIN_BETWEEN_UPDATE) {
                LampVirtualDevice virtualDevice = ((LampActivity) getActivity()).getVirtualDevice();

                if (virtualDevice != null) {
                    virtualDevice.updateModeLive(infoEnAttente);
                    infoEnAttente = 0;
                    lastTimeUpdateLamp = System.currentTimeMillis();
                }
            }
            // Reposts itself whether or not anything was sent, so the loop runs until
            // cancelRunnableUpdateModeLive removes it.
            mHandler.postDelayed(mRunnableUpdateModeLiveActive, TIME_MIN_BETWEEN_UPDATE);
        }
    };
    /**
     * Autonomy waiting to be sent by the runnable; 0 means nothing is waiting.
     */
    private int infoEnAttente;
    /**
     * Time in milliseconds of the last send, shared by the runnable and updateAutonomieForBattery
     * so that both respect the same 200 ms gap.
     */
    private long lastTimeUpdateLamp;
    private Tracker mTracker;

    /**
     * Returns a new fragment on every call; no instance is reused.
     */
    public static Live2Fragment getInstance() {
        return new Live2Fragment();
    }

    public Live2Fragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_live, null);
        // Swipe distance threshold, read in pixels from a dimension resource so it scales with
        // screen density.
        mMinDistanceForChangeStep = getResources().getDimensionPixelSize(R.dimen.live_min_distance_for_change_step);
        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting here makes the first three autonomy refreshes after each resume show the
        // variant's guaranteed value.
        sliderUpdateCount = 0;
        // info is replaced only when the activity, device and general info all exist; otherwise it
        // keeps its previous value.
        if (getActivity() != null && ((LampActivity) getActivity()).getVirtualDevice() != null && ((LampActivity) getActivity()).getVirtualDevice().getGeneralInfo() != null) {
            info = ((LampActivity) getActivity()).getVirtualDevice().getGeneralInfo();
        }
        initTypeMode();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDestroy() {
        // Clears the flag and removes the runnable before stopping live mode, so no pending value
        // is sent after the stop.
        LampVirtualDevice virtualDevice = ((LampActivity) getActivity()).getVirtualDevice();
        modeLiveActive = false;
        cancelRunnableUpdateModeLive();
        if (virtualDevice != null) {
            virtualDevice.stopModeLive();
        }
        super.onDestroy();
    }


    /**
     * Sets the mode label to CONSTANT when the general info reports a constant beam and leaves
     * REACTIVE otherwise. NaoPlus info is tested directly; any other non-null general info is read
     * as TikkaRGeneralInfo.
     */
    private void initTypeMode() {

        TextView modeTextView = (TextView) view.findViewById(R.id.live_activity_mode);

        // la valeur par defaut
        String mode="REACTIVE";
        LampActivity lampActivity = (LampActivity) getActivity();
        LampVirtualDevice virtualDevice = lampActivity.getVirtualDevice();
        if (virtualDevice != null) {
            GeneralInfo generalInfo = virtualDevice.getGeneralInfo();

            if (generalInfo instanceof NaoPlusGeneralInfo) {
                boolean isConstante = ((NaoPlusGeneralInfo) generalInfo).isConstante();
                if (isConstante)
                    mode = "CONSTANT";

            } else {
                if (generalInfo != null && ((TikkaRGeneralInfo) generalInfo).isConstante()) {
                    mode = "CONSTANT";
                }
            }
        }
        modeTextView.setText(mode);
    }


    /**
     * Reads the lamp's current variant from its general info and profile, starts live mode if it
     * is not running yet, and derives the autonomy bounds and slider position from that variant. A
     * missing profile, missing general info or missing variant sends the user back to the main
     * view.
     */
    public void getInfoFromLamp() {

        LampVirtualDevice virtualDevice = ((LampActivity) getActivity()).getVirtualDevice();
        if (virtualDevice != null) {

            VirtualProfil virtualProfil = virtualDevice.getProfil();
            GeneralInfo generalInfo = virtualDevice.getGeneralInfo();
            virtualDevice.addObserver(this);

            if (virtualProfil != null && generalInfo != null) {
                VirtualVariant virtualVariant = null;
                boolean isConstance = false;
                int id = 0;

                // The variant number is capped at 3 and used as the key into the static variants
                // (constant beam) or the dynamic variants (reactive beam); for example variant 5
                // reads key 3. If neither flag is set, virtualVariant stays null.
                if (generalInfo instanceof TikkaRGeneralInfo) {

                    id = generalInfo.getNumeroVariant();

                    if (((TikkaRGeneralInfo) generalInfo).isConstante()) {
                        isConstance = true;
                        SparseArray<VirtualStaticVariant> allStaticVariante = virtualProfil.getStaticVariantes();
                        if (id > 3) {
                            id = 3;
                        }
                        virtualVariant = allStaticVariante.get(id);
                    } else if (((TikkaRGeneralInfo) generalInfo).isReactive()) {
                        SparseArray<VirtualDynamicVariant> allVirtualVariant = virtualProfil.getDynamicVariantes();

                        if (id > 3) {
                            id = 3;
                        }

                        virtualVariant = allVirtualVariant.get(id);
                    }
                }

                // Same lookup as the TikkaR branch, on NaoPlus general info.
                if (generalInfo instanceof NaoPlusGeneralInfo) {

                    id = generalInfo.getNumeroVariant();

                    if (((NaoPlusGeneralInfo) generalInfo).isConstante()) {
                        isConstance = true;
                        SparseArray<VirtualStaticVariant> allStaticVariante = virtualProfil.getStaticVariantes();
                        if (id > 3) {
                            id = 3;
                        }
                        virtualVariant = allStaticVariante.get(id);
                    } else if (((NaoPlusGeneralInfo) generalInfo).isReactive()) {
                        SparseArray<VirtualDynamicVariant> allVirtualVariant = virtualProfil.getDynamicVariantes();

                        if (id > 3) {
                            id = 3;
                        }

                        virtualVariant = allVirtualVariant.get(id);
                        isConstance = false;
                    }
                }

                if (virtualVariant != null) {

                    // Example: a guaranteed autonomy of 10 with a battery level of 0.5 gives
                    // currentAutoRest 5.
                    currentAutoRest = (int) (virtualVariant.getAutonomieGarantie() *((LampActivity) getActivity()).getVirtualDevice().getBatteryInfo().getLevelBase1());

                    int indexOfBeamTypeProfile = virtualVariant.getBehavior();
                    // The flag keeps live mode from being restarted each time this method runs;
                    // removing callbacks before posting ensures that only one runnable chain is
                    // active.
                    if(!modeLiveActive) {
                        virtualDevice.startModeLive(isConstance, indexOfBeamTypeProfile, id);
                        modeLiveActive = true;
                        cancelRunnableUpdateModeLive();

                        // Lancement du runnable qui envoie toutes les 200ms l'autonomie en attente
                        mHandler.post(mRunnableUpdateModeLiveActive);
                    }

                    // bornes d'autonomie selon le comportement du profil et le type de lampe (naoplus ou non)
                    int[] bornes = null;
                    // Bounds depend on the behavior index, the constant flag and whether the lamp
                    // is a NaoPlus; when no bounds exist for the index, those of behavior 1 are
                    // used.
                    if (virtualDevice instanceof NaoPlusVirtualDevice) {
                        bornes = Autonomie.getBorneAutonomie(indexOfBeamTypeProfile, isConstance, true);
                        if (bornes == null) {
                            bornes = Autonomie.getBorneAutonomie(1, isConstance, true);
                        }

                    } else {
                        bornes = Autonomie.getBorneAutonomie(indexOfBeamTypeProfile, isConstance, false);
                        if (bornes == null) {
                            bornes = Autonomie.getBorneAutonomie(1, isConstance, false);
                        }
                    }

                    // maxAutonomie receives the range width, so bounds {2, 10} give minAutonomie 2
                    // and maxAutonomie 8.
                    minAutonomie = bornes[0];
                    maxAutonomie = bornes[1] - bornes[0];
                    // A lower bound of 0 is pushed to the slider so that it can reach its full
                    // range.
                    minPourcentage = (float) 0.0;
                    ((RegletteLive) view.findViewById(R.id.live_activity_reglette)).setMinPourcentage(minPourcentage);

                    int garantieAutonomie = virtualVariant.getAutonomieGarantie();

                    ((LampActivity) getActivity()).getVirtualDevice().getBatteryInfo().getLevelBase1();
                    // Derives the slider position from the variant's guaranteed autonomy. For
                    // example, bornes {2, 10} give minAutonomie 2 and maxAutonomie 8; a guarantee
                    // of 6 gives 1 - (6 - 2) / 8 = 0.5.
                    mPourcentageLuminosite = 1 - ((float) garantieAutonomie - minAutonomie) / (float) maxAutonomie;

                    // A guarantee above the upper bound gives a negative position; for example,
                    // bounds {2, 10} with a guarantee of 12 give 1 - 10/8 = -0.25, which becomes
                    // 0.05. A guarantee below the lower bound gives more than 1, which becomes 1.
                    if (mPourcentageLuminosite < 0) {
                        mPourcentageLuminosite = 0.05f;
                    }
                    if (mPourcentageLuminosite > 1) {
                        mPourcentageLuminosite = 1;
                    }
                    ((RegletteLive) view.findViewById(R.id.live_activity_reglette)).setPourcentage(mPourcentageLuminosite);

                } else {
                    // No variant matched the general info, so live mode cannot be set up.
                    TabHostActivity.getInstance().goToMainView();
                }
            } else {
                TabHostActivity.getInstance().goToMainView();
            }
        }
    }

    /**
     * Methode d'init des objects UI
     */
    public void initUI() {
        // Shows the lamp name and battery state, wires the slider and the glow view's swipe
        // gestures, and restores the slider to the current percentage.
        LampVirtualDevice virtualDevice = ((LampActivity) getActivity()).getVirtualDevice();

        if (virtualDevice != null) {

            TextView nameLampText = (TextView) getActivity().findViewById(R.id.live_lamp_name);
            String lampName = virtualDevice.getLampName();
            // The displayed name is the device name prefixed with "PETZL_".
            lampName = "PETZL" + "_" + lampName;
            nameLampText.setText(lampName);

            BatteryInfo batteryInfo = virtualDevice.getBatteryInfo();
            // With no battery info yet, it is requested from the device instead of shown.
            if (batteryInfo == null) {
                virtualDevice.requestBatteryInfo();
            } else {
                updateBattery(batteryInfo);
            }
        }

        final LueurView lueurView = (LueurView) view.findViewById(R.id.live_activity_lueur);
        final RegletteLive reglette = (RegletteLive) view.findViewById(R.id.live_activity_reglette);
        // Each slider move updates the glow and the stored percentage, then sends or queues the
        // matching autonomy through updateAutonomie.
        reglette.setOnRegletteMove(new RegletteLive.OnRegletteMove() {
            @Override
            public void move(float pourcentage) {
                lueurView.setPourcentage(pourcentage);
                mPourcentageLuminosite = pourcentage;
                updateAutonomie(true);
            }
        });
        // A swipe shorter than MAX_TIME and longer than the distance threshold changes the slider
        // by one step. Since screen y grows downward, a swipe up raises brightness; for example,
        // yDepart 400 and release at 300 calls changeStep(true). Every event is consumed.
        lueurView.setOnTouchListener(new View.OnTouchListener() {
            private long timedepart;
            private float yDepart;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                float y = event.getY();
                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                        yDepart = y;
                        timedepart = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        long timeInterve = System.currentTimeMillis() - timedepart;
                        if (timeInterve < MAX_TIME) {
                            float yInterve = Math.abs(yDepart - y);
                            if (yInterve > mMinDistanceForChangeStep) {
                                if (y > yDepart) {
                                    changeStep(false);
                                } else {
                                    changeStep(true);
                                }
                            }
                        }
                        break;
                }
                return true;
            }
        });
        // Posted so the slider is set after the current UI work finishes, using the value of
        // mPourcentageLuminosite at that moment.
        reglette.post(new Runnable() {
            @Override
            public void run() {
                reglette.setPourcentage(mPourcentageLuminosite);
            }
        });
    }

    private void changeStep(boolean higher) {
        // Example: with minPourcentage 0 the step is 0.2; going up from 0.9 gives min(1.1, 1) = 1,
        // and going down from 0.1 gives max(-0.1, 0) = 0.
        float step = (1.0f - minPourcentage) / NBE_STEP;
        if (higher) {
            ((RegletteLive) view.findViewById(R.id.live_activity_reglette)).setPourcentage(Math.min(mPourcentageLuminosite + step, 1.0f));
        } else {
            ((RegletteLive) view.findViewById(R.id.live_activity_reglette)).setPourcentage(Math.max(mPourcentageLuminosite - step, minPourcentage));
        }
    }

    /**
     * Arrete le mode live sur la lampe et le runnable de mise a jour
     */
    public void quitterLive() {
        // Does nothing when the fragment has no activity, so the flag and runnable are left as
        // they are in that case.
        if (getActivity() != null) {
            LampVirtualDevice virtualDevice = ((LampActivity) getActivity()).getVirtualDevice();
            modeLiveActive = false;
            cancelRunnableUpdateModeLive();
            if (virtualDevice != null) {
                virtualDevice.stopModeLive();
            }
        }
    }

    private void cancelRunnableUpdateModeLive() {
        mHandler.removeCallbacks(mRunnableUpdateModeLiveActive);
    }

    /**
     * Réception de l'update depuis le device
     */
    @Override
    public void update(Observable observable, Object data) {

        // Only BLE responses are handled; they are first forwarded to the LampActivity, then
        // handled here by type.
        if (!(data instanceof BleResponseData))
            return;

        if (getActivity() != null) {
            ((LampActivity) getActivity()).update(observable, data);
        }

        BleResponseData bleResponseData = (BleResponseData) data;

        switch (bleResponseData.getType()) {
            case BleResponseData.CONNECTION_STATE: {
                // On disconnect, live mode is left; quitterLive repeats the flag reset and
                // runnable cancel and also stops live mode on the device.
                boolean isConnect = (Boolean) bleResponseData.getData();
                if (!isConnect && getActivity() != null) {
                    modeLiveActive = false;
                    cancelRunnableUpdateModeLive();
                    quitterLive();
                }
                break;
            }
            case BleResponseData.BATTERY_INFO: {
                updateBattery((BatteryInfo) bleResponseData.getData());
                break;
            }
            case BleResponseData.GENERAL_INFO: {
                if (getActivity() != null) {
                    LampVirtualDevice virtualDevice = ((LampActivity) getActivity()).getVirtualDevice();
                    if (virtualDevice != null) {
                        // Live mode is left when there is no snapshot or the variant number
                        // changed. info is not refreshed here, so it keeps the resume-time
                        // snapshot until the next onResume.
                        if (info == null || virtualDevice.getGeneralInfo().getNumeroVariant() != info.getNumeroVariant()) {
                            quitterLive();
                            modeLiveActive = false;
                            cancelRunnableUpdateModeLive();
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Updates the battery widgets on the UI thread and redraws only when the level in base 100
     * differs from the last one shown. A level of 0 or below shows a question mark instead of a
     * percentage. Autonomy is then recomputed without sending it to the lamp.
     */
    private void updateBattery(final BatteryInfo info) {
        try {
            Activity activity = getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean needUpdate = true;
                    if (lastBatteryInfo != null && lastBatteryInfo.getLevelBase100() == info.getLevelBase100()) {
                        needUpdate = false;
                    }
                    if (needUpdate) {
                        lastBatteryInfo = info;
                        int levelProgressBar = (int) info.getLevelBase100();

                        if (levelProgressBar > 0) {
                            CircularProgressBar progressBar = (CircularProgressBar) view.findViewById(R.id.live_activity_progress_bar);
                            progressBar.setProgress(levelProgressBar);
                            ((TextView) view.findViewById(R.id.live_activity_battery_lvl_text)).setText(levelProgressBar + " %");
                        } else {
                            ((TextView) view.findViewById(R.id.live_activity_battery_lvl_text)).setText(getString(R.string.symbole_point_interrogation));
                        }
                        // fromReglette is true so that the autonomy label refreshes; updateState
                        // false keeps this path from sending directly.
                        updateAutonomieForBattery(true, false);
                    }
                }
            });
        } catch (IllegalStateException ise) {

        }
    }

    /**
     * Slider path: the autonomy is always sent, or queued if the last send was too recent.
     */
    private void updateAutonomie(boolean fromReglette) {
        updateAutonomieForBattery(fromReglette, true);
    }

    /**
     * Example: minAutonomie 2, width 8 and position 0.5 give autonomy 8 × 0.5 + 2 = 6; with a
     * battery level of 0.5, autoRest is 3. Within 200 ms of the last send the value is queued for
     * the runnable, whatever updateState is.
     */
    private void updateAutonomieForBattery(boolean fromReglette, boolean updateState) {
        if (minAutonomie != 0 && lastBatteryInfo != null) {
            float autonomie = (maxAutonomie) * (1 - mPourcentageLuminosite) + minAutonomie;

            LampActivity activity = ((LampActivity) getActivity());
            if (activity == null)
                return;
            LampVirtualDevice virtualDevice = activity.getVirtualDevice();
            if (virtualDevice == null)
                return;
            BatteryInfo batteryInfo = virtualDevice.getBatteryInfo();
            int autoRest = (int) (autonomie * batteryInfo.getLevelBase1());

            if (fromReglette) {
                if ((System.currentTimeMillis() - (lastTimeUpdateLamp)) > TIME_MIN_BETWEEN_UPDATE) {
                    // On the battery path, updateState is false: nothing is sent, and a value
                    // pending for the runnable stays pending.
                    if (updateState) {
                        virtualDevice.updateModeLive((int) autonomie);
                        lastTimeUpdateLamp = System.currentTimeMillis();
                        infoEnAttente = 0;
                    }
                } else {
                    // mise a jour trop rapprochee : la valeur est mise en attente pour le runnable
                    infoEnAttente = (int) autonomie;
                }

                // Battery refreshes also increment this counter, because they pass fromReglette as
                // true.
                if (sliderUpdateCount < 3) {
                    ((TextView) view.findViewById(R.id.live_activity_autonomie)).setText(HoursUtils.getHours(currentAutoRest));
                } else {
                    ((TextView) view.findViewById(R.id.live_activity_autonomie)).setText(HoursUtils.getHours(autoRest));
                }
                sliderUpdateCount++;
            }
        }
    }

    public boolean isModeLiveActive() {
        return modeLiveActive;
    }

    /**
     * Changes only the flag; it neither starts nor stops live mode or the runnable.
     */
    public void setModeLiveActive(boolean modeLiveActive) {
        this.modeLiveActive = modeLiveActive;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Hands the raw event to the slider inside v and consumes it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        v.findViewById(R.id.live_activity_reglette).onTouchEvent(event);

        return true;
    }

    public void setTabLayout(CustomSlidingTabLayout.InternalViewPagerListener tabLayout) {
        this.tabLayout = tabLayout;
    }
}
