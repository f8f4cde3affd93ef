/*
 * Shows the connected lamp's details (name, battery warning, firmware and update state, Bluetooth
 * state) and offers update, Bluetooth shutdown and factory reset actions. onCreate builds the
 * screen through initUI, which fills views from values the virtual device already holds and asks
 * the device for any that are missing. Answers arrive later through update, which routes each
 * BleResponseData type to the same updateNomLampe, updateInfoFromBattery and updateMiseAJourLampe
 * helpers. The name field is edited in place: the text watcher caps its UTF-8 size, and losing
 * focus after an edit asks for confirmation before the new name is sent to the lamp.
 */
package com.pellalia.petzl.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.appliances.BleResponseData;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.info.BatteryInfo;
import com.pellalia.petzl.appliances.info.BatterySoftwareInfo;
import com.pellalia.petzl.appliances.info.SoftwareInfo;
import com.pellalia.petzl.custom_widgets.CustomAlertDialog;
import com.pellalia.petzl.custom_widgets.EditTextBackEvent;
import com.pellalia.petzl.dfu.DfuActivity;
import com.pellalia.petzl.tools.BleUtils;
import com.pellalia.petzl.tools.ImageUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MaLampeActivity extends LampActivity implements
        View.OnClickListener, TextWatcher,
        EditTextBackEvent.EditTextImeBackListener, View.OnFocusChangeListener {
    /**
     * Also used as the Analytics screen name in onResume.
     */
    public final static String TAG = MaLampeActivity.class.getName();
    private EditTextBackEvent mNomLampeEditText;
    /**
     * Text of the name field captured just before each change; afterTextChanged puts it back when
     * the new text is over the byte limit.
     */
    private String beforeChange;
    /**
     * Set by beforeTextChanged, cleared on resume and once the rename dialog is shown; onClick and
     * onFocusChange only treat the name field as edited while it is true. Because setText also
     * fires the text watcher, a name written by updateNomLampe sets it too.
     */
    private boolean isEdited;
    /**
     * True until the first battery info is applied; after that update ignores further BATTERY_INFO
     * answers, so the warning shows only the first reading this activity receives.
     */
    private boolean needTesterBatterie = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ma_lampe);
        initUI();

        mTracker = ((AnalyticsApplication) getApplication())
                .getDefaultTracker();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here because initUI, run from onCreate, may already have written the lamp name
        // into the field, and that write counts as an edit through the watcher.
        isEdited = false;
        // Set up UI elements
        setupUI(findViewById(R.id.ma_lampe_background));
        setupUIKey(findViewById(R.id.ma_lampe_background));
        // Fresh battery and software info are requested on every resume, even when cached values
        // exist; the answers come back through update.
        LampVirtualDevice virtualDevice = getVirtualDevice();
        if (virtualDevice != null) {
            virtualDevice.requestBatteryInfo();
            virtualDevice.requestSoftwareInfo();
        }
        // Redraws the update section from the software info already held, without waiting for the
        // request above to answer.
        if (mVirtualDevice != null) {
            updateMiseAJourLampe(mVirtualDevice.getSoftwareInfo());
        }
        // Send a screen view.
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Walks the view tree recursively and makes every view except EditTexts report to onClick,
     * which ends a pending name edit by clearing the field's focus. Views already wired in initUI
     * keep the same listener.
     */
    public void setupUIKey(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnClickListener(this);
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUIKey(innerView);
            }
        }
    }

    /**
     * Tints the header image, wires the click listeners, colours the Bluetooth button by
     * connection state and sets up the name field. It runs in onCreate and again on every
     * CONNECTION_STATE message, so the screen is rebuilt from the device's current values each
     * time.
     */
    private void initUI() {
        ImageView ma_lampe_backgroung_en_haut = (ImageView) findViewById(R.id.ma_lampe_backgroung_en_haut);
        // LIGHTEN keeps, for each pixel, the lighter of the drawable and the grey tint, so dark
        // areas of the header are raised to that grey.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.petzl_tint_grey_18), PorterDuff.Mode.LIGHTEN);
        ma_lampe_backgroung_en_haut.getDrawable().setColorFilter(filter);
        int[] imageDimension = ImageUtils.getImageDimension(getResources(), R.drawable.new_profile);
        int h = imageDimension[1];
        int w = imageDimension[0];

        sendRequestsIfNeeded();

        this.findViewById(R.id.ma_lampe_mettre_a_jour)
                .setOnClickListener(this);
        this.findViewById(R.id.ma_lampe_couper_bluetooth_lampe)
                .setOnClickListener(this);
        this.findViewById(R.id.ma_lampe_parametre_usine).setOnClickListener(
                this);
        this.findViewById(R.id.ma_lampe_parametre_usine).setEnabled(true);
        this.findViewById(R.id.ma_lampe_retour).setOnClickListener(this);
        this.findViewById(R.id.ma_lampe_retour_textview).setOnClickListener(
                this);

        this.findViewById(R.id.ma_lampe_maj_button).setOnClickListener(this);
        this.findViewById(R.id.ma_lampe_couper_ble_button)
                .setOnClickListener(this);
        // Orange while connected, dark grey otherwise; the same grey is applied after the
        // Bluetooth cut in onClick.
        if (isConnected()) {
            ((TextView) findViewById(R.id.ma_lampe_couper_ble_button))
                    .setTextColor(getResources().getColor(R.color.petzl_orange));
        } else {
            ((TextView) findViewById(R.id.ma_lampe_couper_ble_button))
                    .setTextColor(getResources().getColor(R.color.darkGray));
        }

        mNomLampeEditText = (EditTextBackEvent) findViewById(R.id.ma_lampe_nom_lampe);
        mNomLampeEditText.addTextChangedListener(this);
        // The cursor stays hidden until the field is tapped (onClick shows it) and is hidden again
        // in onImeBack.
        mNomLampeEditText.setCursorVisible(false);
        mNomLampeEditText.setOnClickListener(this);
        mNomLampeEditText.setOnEditTextImeBackListener(this);
        mNomLampeEditText.setOnFocusChangeListener(this);
    }

    /**
     * For the name, battery info and software info in turn, shows the value the device already
     * holds or, when it is absent, asks the device for it; the answer reaches the screen through
     * update. An empty name counts as missing.
     */
    private void sendRequestsIfNeeded() {
        LampVirtualDevice virtualDevice = getVirtualDevice();
        if (virtualDevice != null) {
            String lampName = virtualDevice.getLampName();
            if (lampName != null && !lampName.isEmpty()) {
                updateNomLampe(lampName);
            } else {
                virtualDevice.requestLampName();
            }

            BatteryInfo batteryInfo = virtualDevice.getBatteryInfo();
            if (batteryInfo == null) {
                virtualDevice.requestBatteryInfo();
            } else {
                updateInfoFromBattery(batteryInfo);
            }
            SoftwareInfo softwareInfo = virtualDevice.getSoftwareInfo();
            if (softwareInfo == null) {
                virtualDevice.requestSoftwareInfo();
            } else {
                updateMiseAJourLampe(softwareInfo);
            }
            ImageView imageView = (ImageView) findViewById(R.id.ma_lampe_image_lampe);
            // The product image is only set when both device info data and software info are
            // present, because the image choice depends on SoftwareInfo.isNao applied to the FID.
            if (virtualDevice.getmDeviceInfoBleData() != null && virtualDevice.getSoftwareInfo() != null)
                imageView.setImageDrawable(virtualDevice.getmDeviceInfoBleData().getImageForProductType(this, SoftwareInfo.isNao(virtualDevice.getSoftwareInfo().getFid())));
        }
        // Battery software info is only requested while connected; updateMiseAJourLampe shows
        // version text only once it is held.
        if (isConnected() && virtualDevice != null) {
            virtualDevice.requestBatterieSoftwareInfo();
        }
        if (isConnected()) {

            ((TextView) findViewById(R.id.ma_lampe_ble_state_textview))
                    .setText(getString(R.string.light_state_ble_text));
        } else {
            ((TextView) findViewById(R.id.ma_lampe_ble_state_textview))
                    .setText(getString(R.string.light_state_ble_text_2));
        }
    }

    /**
     * Shows the battery warning layout when isBatterieFiable is false and hides it otherwise;
     * clearing needTesterBatterie stops later BATTERY_INFO messages from changing it.
     */
    private void updateInfoFromBattery(BatteryInfo batteryInfo) {
        needTesterBatterie = false;
        if (batteryInfo.isBatterieFiable()) {
            findViewById(R.id.ma_lampe_layout_avertissement_batterie).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ma_lampe_layout_avertissement_batterie).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leading and trailing spaces are trimmed before display.
     */
    private void updateNomLampe(String lampName) {
        ((EditText) findViewById(R.id.ma_lampe_nom_lampe)).setText(lampName
                .trim());
    }

    /**
     * When TabHostActivity's isAjour() is false, the layout with the version text is shown; when
     * true, the other layout is shown with the must-update text. In either branch a battery level
     * below 20 replaces that text with popup_maj_impossible and disables and greys the update
     * button: 19 blocks it, 20 leaves it as is.
     */
    private void updateMiseAJourLampe(final SoftwareInfo softwareInfo) {
        if (!TabHostActivity.getInstance().isAjour()) {
            findViewById(R.id.ma_lampe_layout_est_a_jour).setVisibility(View.VISIBLE);
            findViewById(R.id.ma_lampe_layout_est_pas_a_jour).setVisibility(
                    View.GONE);
            final BatterySoftwareInfo batterySoftwareInfo = mVirtualDevice.getmBatterySofwareInfo();
            if (batterySoftwareInfo != null) {
                // runOnUiThread runs the text change at once when already on the UI thread and
                // otherwise posts it there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each version is built as version and revision joined by a dot, so
                        // firmware 2 with revision 5 gives "2.5"; the lamp and battery strings
                        // fill the format's first and second arguments.
                        String appVersion = softwareInfo.getFirmwareVersion() + "." +
                                softwareInfo.getFirmwareRevision();
                        String batteryVersion = batterySoftwareInfo
                                .getFirmwareVersionBattery()
                                + "."
                                + batterySoftwareInfo.getFirmwareRevisionBattery();
                        String texte_maj = String.format(getString(R.string.light_state_software_text), appVersion, batteryVersion);
                        ((TextView) findViewById(R.id.ma_lampe_est_a_jour)).setText(texte_maj);
                    }
                });
            }
            if (mVirtualDevice != null
                    && mVirtualDevice.getBatteryInfo() != null
                    && mVirtualDevice.getBatteryInfo()
                    .getLevelBase100() < 20) {
                // afficher un message pour charger la batterie avant de faire la
                // mise à jour
                ((TextView) findViewById(R.id.ma_lampe_est_pas_a_jour))
                        .setText(getString(R.string.popup_maj_impossible));
                findViewById(R.id.ma_lampe_maj_button).setEnabled(false);
                ((TextView) findViewById(R.id.ma_lampe_maj_button)).setTextColor(getResources().getColor(R.color.darkGray));
            }
        } else {
            findViewById(R.id.ma_lampe_layout_est_a_jour).setVisibility(View.GONE);
            findViewById(R.id.ma_lampe_layout_est_pas_a_jour).setVisibility(
                    View.VISIBLE);
            ((TextView) findViewById(R.id.ma_lampe_est_pas_a_jour))
                    .setText(getString(R.string.light_state_software_must_update_text_simplify));
            if (mVirtualDevice.getBatteryInfo() != null
                    && mVirtualDevice.getBatteryInfo().getLevelBase100() < 20) {
                // afficher un message pour charger la batterie avant de faire la
                // mise à jour
                ((TextView) findViewById(R.id.ma_lampe_est_pas_a_jour))
                        .setText(getString(R.string.popup_maj_impossible));
                findViewById(R.id.ma_lampe_maj_button).setEnabled(false);
                ((TextView) findViewById(R.id.ma_lampe_maj_button)).setTextColor(getResources().getColor(R.color.darkGray));
            }
        }
    }

    /**
     * Observer callback for device messages; the base class handles the message first. Every cast
     * below can throw when data has an unexpected type, and any exception is printed and dropped,
     * leaving the screen as it was.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        try {
            BleResponseData bleData = (BleResponseData) data;
            switch (bleData.getType()) {
                case BleResponseData.CONNECTION_STATE:
                    boolean isConnected = (Boolean) bleData.getData();
                    if (isConnected) {

                        ((TextView) findViewById(R.id.ma_lampe_ble_state_textview))
                                .setText(getString(R.string.light_state_ble_text));
                    } else {
                        ((TextView) findViewById(R.id.ma_lampe_ble_state_textview))
                                .setText(getString(R.string.light_state_ble_text_2));
                    }
                    // Rerunning initUI recolours the Bluetooth button and reloads the cached
                    // device values for the new connection state.
                    initUI();
                    break;
                case BleResponseData.LAMP_NAME:
                    String lampName = (String) bleData.getData();
                    updateNomLampe(lampName);
                    break;
                case BleResponseData.BATTERY_INFO:
                    // Only the first battery reading is applied; see needTesterBatterie.
                    if (needTesterBatterie) {
                        BatteryInfo batteryInfo = (BatteryInfo) bleData.getData();
                        updateInfoFromBattery(batteryInfo);
                    }
                    break;
                case BleResponseData.SOFTWARE_INFO:
                    // il faut afficher pour signaler s'il faut une mise à jour ou non.
                    SoftwareInfo softwareInfo = (SoftwareInfo) bleData.getData();
                    updateMiseAJourLampe(softwareInfo);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping any view other than the name field while it holds focus after an edit clears that
     * focus, which runs onFocusChange and may show the rename dialog; the tap is then handled by
     * id.
     */
    @Override
    public void onClick(View v) {
        if (v != mNomLampeEditText) {
            if (mNomLampeEditText.hasFocus() && isEdited) {
                mNomLampeEditText.clearFocus();
            }
        }

        // Read once, so the delayed tasks and the reset dialog below act on the same device
        // object.
        final LampVirtualDevice deviceFinal = getVirtualDevice();
        switch (v.getId()) {
            // Both update entries start DfuActivity the same way: the no-history flag drops it
            // from the back stack once left, ISACCUDFU is added only when TabHostActivity reports
            // isAccuUpdt, and ISAUTOUPDATE is always true.
            case R.id.ma_lampe_maj_button:
                Intent intentMaj = new Intent(getBaseContext(), DfuActivity.class);
                intentMaj.setFlags(intentMaj.getFlags()
                        | Intent.FLAG_ACTIVITY_NO_HISTORY);
                if (TabHostActivity.getInstance().isAccuUpdt())
                    intentMaj.putExtra("ISACCUDFU", true);
                intentMaj.putExtra("ISAUTOUPDATE", true);
                startActivity(intentMaj);
                break;
            case R.id.ma_lampe_mettre_a_jour:
                Intent intent = new Intent(getBaseContext(), DfuActivity.class);
                intent.setFlags(intent.getFlags()
                        | Intent.FLAG_ACTIVITY_NO_HISTORY);
                if (TabHostActivity.getInstance().isAccuUpdt())
                    intent.putExtra("ISACCUDFU", true);
                intent.putExtra("ISAUTOUPDATE", true);
                startActivity(intent);
                break;
            case R.id.ma_lampe_nom_lampe:
                mNomLampeEditText.setCursorVisible(true);
                break;
            case R.id.ma_lampe_retour:
                finish();
                break;
            case R.id.ma_lampe_retour_textview:
                finish();
                break;
            // Asks the lamp to turn off its Bluetooth, then 200 ms later, on the Timer's own
            // thread, greys the button through runOnUiThread and calls resetService and
            // switchOffOnBle from that thread.
            case R.id.ma_lampe_couper_ble_button:
                if (deviceFinal != null) {
                    deviceFinal.desactiverBLE();
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) findViewById(R.id.ma_lampe_couper_ble_button))
                                            .setTextColor(getResources().getColor(R.color.darkGray));
                                }
                            });
                            resetService(true);
                            LampActivity.switchOffOnBle();
                        }
                    }, 200);
                }
                break;
            // Asks the lamp to turn off its Bluetooth, then 300 ms later disconnects and resets
            // the service on the Timer thread. The rescan is scheduled 8 seconds after that on a
            // new single-thread executor, and setBlockNextAutoTriggerOnScan(false) runs before
            // startScan so the scan is allowed to trigger again.
            case R.id.ma_lampe_couper_bluetooth_lampe:
                if (deviceFinal != null) {
                    deviceFinal.desactiverBLE();
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            disconnect(true);
                            resetService(true);
                            // restart scanning once the lamp has had time to switch off its BLE
                            Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
                                @Override
                                public void run() {
                                    LampActivity.setBlockNextAutoTriggerOnScan(false);
                                    startScan();
                                }
                            }, 8, TimeUnit.SECONDS);
                        }
                    }, 300);
                }
                break;
            // Both ids open a confirmation dialog; the first listener does nothing and the second
            // performs the factory reset.
            case R.id.ma_lampe_parametre_usine:
            case R.id.ma_lampe_parametre_usine_textview:
                if (deviceFinal != null) {
                    AlertDialog customDialog = CustomAlertDialog
                            .getAlertDialog(this, R.string.light_state_raz_message_text,
                                    R.string.label_valider_caps,
                                    R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Sends the reset, sleeps 2 s on the thread handling
                                            // the click so the command has time before the link is
                                            // closed, then disconnects, unpairs the device and
                                            // resets the app.
                                            deviceFinal.reset();
                                            try {
                                                Thread.sleep(2000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            deviceFinal.disconnect();
                                            BleUtils.unpairDevice(deviceFinal.getDevice());
                                            BleUtils.resetApp(MaLampeActivity.this, MaLampeActivity.this);
                                        }
                                    });
                    customDialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Keeps the text for rollback and marks the field as edited; this runs for programmatic
     * setText calls as well as typing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        beforeChange = s.toString();
        isEdited = true;
    }

    /**
     * The byte count is taken from the hex form of the UTF-8 bytes, two digits per byte: "é" is 2
     * bytes, so six of them (12 bytes) are kept and a seventh (14 bytes) brings back the previous
     * text. Thirteen ASCII characters give 26 digits, 13 bytes, and are also rolled back. The
     * rollback's setText runs this watcher again, and because the restored text is within the
     * limit the recursion stops there.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // the lamp name is limited to 12 bytes in UTF-8
        Editable textAfterChange = mNomLampeEditText.getText();
        String text = textAfterChange.toString();

        String hexString;
        try {
            hexString = String.format("%x",
                    new BigInteger(1, text.getBytes("utf-8")));
            if (hexString.length() / 2 > 12) {
                mNomLampeEditText.setText(beforeChange);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the field was edited and a device is present. When the field loses focus on a
     * live activity and its text differs from the device's name, a dialog asks to confirm; the
     * second listener sends the name to the device and the first is null. isEdited is cleared once
     * the dialog is shown, whatever the choice, but stays set when the text matches the current
     * name.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (isEdited && getVirtualDevice() != null) {
            if (view == mNomLampeEditText) {
                // isDestroyed and isFinishing are checked so no dialog is shown while the activity
                // is closing, when focus can also be lost.
                if (!hasFocus && !isDestroyed() && !isFinishing()) {// End of editing
                    if (!mNomLampeEditText.getText().toString().equals(getVirtualDevice().getLampName().toString())) {
                        //changement du nom de la lampe
                        AlertDialog customDialog = CustomAlertDialog
                                .getAlertDialog(this, R.string.change_light_name,
                                        R.string.label_valider_caps,
                                        R.string.label_annuler_caps,
                                        null, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                getVirtualDevice().setLampName(mNomLampeEditText.getText().toString());
                                            }
                                        }
                                );
                        customDialog.show();
                        isEdited = false;
                    }
                }
            }
        }
    }

    /**
     * Runs when the back key closes the keyboard: clearing focus may show the rename dialog
     * through onFocusChange, the cursor is hidden again, and focus moves to the background view so
     * it does not go back to the field.
     */
    @Override
    public void onImeBack(EditTextBackEvent ctrl, String text) {
        try {
            mNomLampeEditText.clearFocus();
            mNomLampeEditText.setCursorVisible(false);
            findViewById(R.id.ma_lampe_background).requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
