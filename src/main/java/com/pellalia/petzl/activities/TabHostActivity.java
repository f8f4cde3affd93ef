/*
 * Hosts the main five-page tabbed screen and starts BLE scanning once runtime permissions,
 * location and Bluetooth are in place. It reacts to lamp choices by connecting, and to device data
 * by updating the live tab. It also picks firmware offers that are newer than what the connected
 * device reports, downloads them, checks their MD5 and prompts the user before starting
 * DfuActivity. The update flow shares the fields updt, updtToLaunchAfter, isAccuUpdt,
 * showLaunchUpdate, dontShowUpdate and cptChecksum. notifyProductsUpdates starts a download with
 * this activity as its DownloadDelegate, and onDownLoadCompleted checks the file; launchFWUpdate
 * runs the second stage when two images were chosen.
 */
package com.pellalia.petzl.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quadera.LocationManager;
import com.quadera.ble.BLEManager;
import com.quadera.permissions.PermissionManager;
import com.pellalia.dbmodule.Model;
import com.pellalia.petzl.R;
import com.pellalia.petzl.appliances.BleDevicesManager;
import com.pellalia.petzl.appliances.BleDevicesNotBoundedManager;
import com.pellalia.petzl.appliances.BleResponseData;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.custom_widgets.CustomAlertDialog;
import com.pellalia.petzl.custom_widgets.CustomSlidingTabLayout;
import com.pellalia.petzl.dfu.DfuActivity;
import com.pellalia.petzl.dfu_accu.DfuAccuManager;
import com.pellalia.petzl.fragments.AllProfilesFragment;
import com.pellalia.petzl.fragments.EmergencyFragment;
import com.pellalia.petzl.fragments.LampStateFragment;
import com.pellalia.petzl.fragments.PlusFragment;
import com.pellalia.petzl.services.BluetoothLeService;
import com.pellalia.petzl.tools.BleUtils;
import com.pellalia.petzl.tools.DownloadMajFileDFUTask;
import com.pellalia.petzl.tools.FontManager;
import com.pellalia.petzl.tools.ProductUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class TabHostActivity extends LampActivity implements DownloadDelegate
{
    public static final String TAG = TabHostActivity.class.getCanonicalName();
    /**
     * Request code that onActivityResult matches; the result must carry the chosen lamp's MAC
     * address, fid and list position.
     */
    public static final int REQUEST_LIST_DEVICE = 1;

    /**
     * Holds the most recently created activity; it is null until the first onCreate reaches its
     * last line and is not cleared anywhere in this class.
     */
    @SuppressLint("StaticFieldLeak")
    public static TabHostActivity instance;
    private ProgressDialog dial;

    private ViewPager mPager;
    /**
     * Its length sets the adapter's page count, so it must stay the same size as the tab icon
     * array and the adapter's fragment list.
     */
    private String[] mTabTitles;

    /**
     * Counts re-downloads started after an MD5 mismatch; once it reaches 3, onDownLoadCompleted
     * stops retrying.
     */
    private int cptChecksum = 0;
    /**
     * Update whose file is being downloaded or offered; isAjour, isMandatory and isBootUpdt read
     * it, and onDownLoadCompleted returns at once while it is null.
     */
    private ProductUpdate updt;
    /**
     * Main firmware update held back while the board/battery image goes first; launchFWUpdate
     * downloads it later.
     */
    private ProductUpdate updtToLaunchAfter;
    /**
     * Chooses which downloaded file onDownLoadCompleted hashes (FILEACCUPATH when true, FILEPATH
     * otherwise) and whether the ISACCUDFU extra is sent.
     */
    private boolean isAccuUpdt;
    /**
     * Set by the second button of the non-mandatory prompt; while true, only mandatory updates are
     * offered.
     */
    private boolean dontShowUpdate;

    private boolean connecting = false;

    private CustomSlidingTabLayout tabsLayout;
    private AllProfilesFragment allProfilesFragment;
    private LampStateFragment lampStateFragment;

    private Live2Fragment live2Fragment;

    /*
    *
    * Permission & Feature Availability section.
    *
    * */

    private boolean mRegistered = false;

    /**
     * Stays true until a permission result with entries arrives, so each onResume before that
     * checks the permissions again.
     */
    private boolean mCheckingPerm = true;
    private boolean mPermissionBlocked = false;

    /**
     * This flag and the location one below ask the system to enable each feature at most once per
     * activity instance. If the user returns with the feature still off, the next onResume moves
     * past the request rather than asking again.
     */
    private boolean mBluetoothFeatureRequested = false;
    private boolean mLocationFeatureRequested = false;

    /**
     * Handles only DEVICE_AUTH_NEEDED, the one action in the filter registered in onResume, by
     * opening AppairageActivity.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            switch (action)
            {
                case BluetoothLeService.DEVICE_AUTH_NEEDED:
                    Log.e(TAG, "DEVICE_AUTH_NEEDED");
                    Intent appairageIntent = new Intent(getBaseContext(), AppairageActivity.class);
                    // Passes an empty product name when no virtual device is set yet.
                    appairageIntent.putExtra(AppairageActivity.INTENT_PRODUCT_NAME, (getVirtualDevice() != null) ? getVirtualDevice().getProductName() : "");
                    startActivity(appairageIntent);
                    break;
            }
        }
    };

    /**
     * Returns null if no TabHostActivity has finished onCreate yet.
     */
    public static TabHostActivity getInstance()
    {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tabhost);

        FontManager.init(getAssets());

        // Order matters: index 0 is the page goToMainView selects, and index 2 is the page
        // onKeyDown treats specially. Titles, the icons below and the adapter's fragments share
        // these indices.
        mTabTitles = new String[]{
                getString(R.string.menu_state),
                getString(R.string.menu_profiles),
                getString(R.string.menu_live),
                getString(R.string.menu_emergency),
                getString(R.string.menu_more)
        };
        // The adapter constructor creates or reuses the lamp-state, profiles and live fragments
        // and stores them in this activity's fields.
        CustomPagerAdapter adapter = new CustomPagerAdapter(getFragmentActivity().getSupportFragmentManager());

        this.mPager = (ViewPager) findViewById(R.id.pager);
        this.mPager.setAdapter(adapter);

        this.tabsLayout = (CustomSlidingTabLayout) findViewById(R.id.tabs_layout);
        this.tabsLayout.setDistributeEvenly(true);
        this.tabsLayout.setSelectedIndicatorColors(android.R.color.black);
        this.tabsLayout.setIconResourceArray(new int[]
                {
                        R.drawable.ic_tab_state_32dp,
                        R.drawable.ic_tab_profiles_32dp,
                        R.drawable.ic_tab_live_32dp,
                        R.drawable.ic_tab_emergency_32dp,
                        R.drawable.ic_tab_more_32dp
                });
        this.tabsLayout.setCustomTabView(R.layout.tab_view, R.id.tab_text, R.id.tab_icon, R.color.petzl_orange);
        this.tabsLayout.setViewPager(this.mPager);

        // Assigned only after the pager and tabs are wired, so callers of getInstance find the
        // pager set up.
        instance = this;
    }

    @Override
    protected void onResume()
    {
        // Each gate below returns early after making its request. Scanning and receiver
        // registration then wait for a later onResume, for example when the user comes back from
        // the system dialog.
        super.onResume();

        // Runtime permissions apply only from API 23; older devices skip straight to the feature
        // checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (mCheckingPerm && !mPermissionBlocked)
            {
                // If either permission is missing, both are requested together; the result goes to
                // handlePermissionResult.
                if (!PermissionManager.isPermissionEnabled(this, Manifest.permission.ACCESS_FINE_LOCATION) || !PermissionManager.isPermissionEnabled(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    PermissionManager.verifyPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    return;
                }
            }
        }

        // Location must be on for BLE scanning from API 23, so it is checked only there, and only
        // once.
        if (!mLocationFeatureRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!LocationManager.isEnabled(this))
            {
                mLocationFeatureRequested = true;
                LocationManager.enable(this);
                return;
            }
        }

        if (!mBluetoothFeatureRequested)
        {
            if (!BLEManager.isEnabled(this))
            {
                mBluetoothFeatureRequested = true;
                BLEManager.enable(this);
                return;
            }
        }

        // Registering here and unregistering in onPause keeps the receiver active only while the
        // screen is in the foreground.
        registerReceiver(mReceiver, new IntentFilter(BluetoothLeService.DEVICE_AUTH_NEEDED));
        mRegistered = true;
        startScan();
    }

    @Override
    protected void onServiceBinded()
    {
        if (mRegistered)
        {
            startScan();
        }
    }

    @Override
    protected void onPause()
    {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag guards this call.
        if (mRegistered)
        {
            unregisterReceiver(mReceiver);
            mRegistered = false;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * A request cancelled with no results (empty grantResults) leaves mCheckingPerm true, so the
     * next onResume asks again. The first denied permission in the list shows a closing dialog and
     * stops checks on later resumes. If nothing is denied, mCheckingPerm becomes false.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (grantResults.length == 0)
        {
            return;
        }

        for (int i = 0; i < permissions.length; i++)
        {
            String permission = permissions[i];
            switch (permission)
            {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                    {
                        showDialogThenCloseApp(R.string.permission_location_denied);
                        mPermissionBlocked = true;
                        mCheckingPerm = false;
                        return;
                    }
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                    {
                        showDialogThenCloseApp(R.string.permission_storage_denied);
                        mPermissionBlocked = true;
                        mCheckingPerm = false;
                        return;
                    }
                    break;
            }
        }

        mCheckingPerm = false;
    }

    /**
     * The dialog can be cancelled, and finish runs on any dismissal: the OK button, back or a tap
     * outside all close the activity.
     */
    private void showDialogThenCloseApp(int textId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(textId)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        finish();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The device is looked up by MAC address among the bonded devices first. If none matches,
        // the position extra (default 0) indexes the not-bonded list, and the fid is stored
        // against whichever device was found.
        if (requestCode == REQUEST_LIST_DEVICE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String fId = data.getStringExtra(ChooseLampActivity.INTENT_OUT_FID);
                BluetoothDevice device = BleDevicesManager.getInstance().getDeviceByAddress(data.getStringExtra(ChooseLampActivity.INTENT_OUT_MAC_ADDRESS));
                if (device == null)
                {
                    int pos = data.getIntExtra(ChooseLampActivity.INTENT_OUT_POS, 0);
                    device = BleDevicesNotBoundedManager.getInstance().getDevice(pos);
                }
                fids.put(device, fId);
                if (mVirtualDevice == null || mVirtualDevice.getDevice() == null)
                {
                    // With no current device, the second argument is false.
                    connect(data.getStringExtra(ChooseLampActivity.INTENT_OUT_MAC_ADDRESS), false);
                }
                else
                {
                    // The second argument is true only when a device is connected and its address
                    // differs from the chosen one, ignoring case. Connected to …:01 and choosing
                    // …:02 gives true; choosing …:01 again gives false.
                    connect(data.getStringExtra(ChooseLampActivity.INTENT_OUT_MAC_ADDRESS), isConnected() && !mVirtualDevice.getDevice()
                            .getAddress().equalsIgnoreCase(data.getStringExtra(ChooseLampActivity.INTENT_OUT_MAC_ADDRESS)));
                }
            }
        }
    }

    /**
     * Runs on the UI thread, selects the first page and calls the lamp-state fragment's onResume
     * directly so it refreshes even if that page was already showing.
     */
    public void goToMainView()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TabHostActivity.this.mPager.setCurrentItem(0);
                lampStateFragment.onResume();
            }
        });
    }

    /**
     * Changes the live tab only when the current device is a NaoPlusVirtualDevice; setLiveRed
     * below does the same without that type check.
     */
    public void setLive(final boolean active)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mVirtualDevice instanceof NaoPlusVirtualDevice)
                {
                    tabsLayout.changeStateForLive(active);
                }
            }
        });
    }

    public void setLiveRed(final boolean red)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                tabsLayout.changeStateForLive(red);
            }
        });
    }

    /**
     * Observer callback for device data. Non-BleResponseData values and types other than
     * GENERAL_INFO are ignored.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);
        if (!(data instanceof BleResponseData))
        {
            return;
        }
        else if (((BleResponseData) data).getType() == BleResponseData.GENERAL_INFO)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The no-argument tab update is issued before setLive. Both go through
                    // runOnUiThread in that order, so for a NaoPlusVirtualDevice the state from
                    // setLive is applied last.
                    tabsLayout.changeStateForLive();
                }
            });
            if (getVirtualDevice() != null && getVirtualDevice().getGeneralInfo() != null)
            {
                if (getVirtualDevice() instanceof NaoPlusVirtualDevice)
                {
                    // The live state is the inverse of the general info's red flag.
                    setLive(!getVirtualDevice().getGeneralInfo().isRed());
                }
            }
        }
    }

    /**
     * Walks all offers and keeps at most one board/battery update (boardUpdt) and one main
     * firmware update (fwUpdt). If the device lacks software or battery software info, or either
     * fid is null, every offer is skipped and nothing is downloaded.
     */
    public void notifyProductsUpdates(ArrayList<ProductUpdate> updtList)
    {
        ProductUpdate fwUpdt = null, boardUpdt = null;
        for (ProductUpdate attempUpdt : updtList)
        {
            if (mVirtualDevice == null || mVirtualDevice.getSoftwareInfo() == null || mVirtualDevice.getSoftwareInfo().getFid() == null)
            {
                continue;
            }
            if (mVirtualDevice.getmBatterySofwareInfo() == null || mVirtualDevice.getmBatterySofwareInfo().getFidBattery() == null)
            {
                continue;
            }

            // Battery/board branch. It matches when the battery fid is not "0" and, after
            // BleUtils.hexToIntegerLittleEndian, its decimal string equals the offer's ID, or when
            // one of the listed ID pairs applies. For a NaoPlusVirtualDevice whose battery version
            // and revision are both "0", every offer enters this branch and none reaches the main
            // firmware branch.
            if ((!mVirtualDevice.getmBatterySofwareInfo().getFidBattery().equalsIgnoreCase("0") && attempUpdt.getFirmID()
                    .equalsIgnoreCase(String.valueOf(BleUtils.hexToIntegerLittleEndian(mVirtualDevice.getmBatterySofwareInfo().getFidBattery())))) ||
                    (attempUpdt.getFirmID().equalsIgnoreCase("1541") && mVirtualDevice.getmBatterySofwareInfo().getFidBattery().equalsIgnoreCase("5441")) ||
                    ((attempUpdt.getFirmID().equalsIgnoreCase("1541") || attempUpdt.getFirmID().equalsIgnoreCase("5441")) && mVirtualDevice.getmBatterySofwareInfo().getFidBattery().equalsIgnoreCase("5440")) ||
                    (attempUpdt.getFirmID().equalsIgnoreCase("3354") && mVirtualDevice.getmBatterySofwareInfo().getFidBattery().equalsIgnoreCase("5440")) ||
                    ((attempUpdt.getFirmID().equalsIgnoreCase("1A2C") && (mVirtualDevice instanceof NaoPlusVirtualDevice)) || attempUpdt.getFirmID().equalsIgnoreCase("1A2D") && (mVirtualDevice instanceof NaoPlusVirtualDevice))
                    || (mVirtualDevice.getmBatterySofwareInfo().getFirmwareRevisionBattery().equalsIgnoreCase("0") && mVirtualDevice.getmBatterySofwareInfo().getFirmwareVersionBattery().equalsIgnoreCase("0") && (mVirtualDevice instanceof NaoPlusVirtualDevice)))
            {
                // On a NaoPlusVirtualDevice the first matching battery offer goes to fwUpdt
                // and later ones do not replace it. On other devices each later match overwrites
                // boardUpdt.
                if (compareVersion(1, attempUpdt))
                {
                    Log.e("Update found", "-------------- Updt found");
                    if (!(mVirtualDevice instanceof NaoPlusVirtualDevice)) boardUpdt = attempUpdt;
                    else if (fwUpdt == null) fwUpdt = attempUpdt;
                }
                else if ((mVirtualDevice instanceof NaoPlusVirtualDevice) && compareVersion(3, attempUpdt))
                {
                    if (attempUpdt.getFirmID().equalsIgnoreCase("1A2C"))
                    {
                        Log.e("Update found", "-------------- Updt found");
                        if (fwUpdt == null) fwUpdt = attempUpdt;
                    }
                }
            }
            else if (mVirtualDevice.getSoftwareInfo().getFid()
                    .equalsIgnoreCase(attempUpdt.getFirmID()) || attempUpdt.getFirmID().equalsIgnoreCase("1540") || attempUpdt.getFirmID().equalsIgnoreCase("1548") || (mVirtualDevice.getSoftwareInfo().getFid().equalsIgnoreCase("1AOC") && attempUpdt.getFirmID().equalsIgnoreCase("3354")) || (mVirtualDevice.getSoftwareInfo().getFirmwareRevision().equalsIgnoreCase("0") && mVirtualDevice.getSoftwareInfo().getFirmwareVersion().equalsIgnoreCase("0") && (mVirtualDevice instanceof NaoPlusVirtualDevice)))
            {
                // Offers 1540 and 1548 are compared with the bootloader version (kind 2) and all
                // others with the main firmware version (kind 0). A NaoPlusVirtualDevice at
                // version 0.0 accepts the offer without comparing.
                if (compareVersion(attempUpdt.getFirmID().equalsIgnoreCase("1540") || attempUpdt.getFirmID().equalsIgnoreCase("1548") ? 2 : 0, attempUpdt)
                        || (mVirtualDevice.getSoftwareInfo().getFirmwareRevision().equalsIgnoreCase("0") && mVirtualDevice.getSoftwareInfo().getFirmwareVersion().equalsIgnoreCase("0") && (mVirtualDevice instanceof NaoPlusVirtualDevice)))
                {
                    Log.e("Update found", "-------------- Updt found");
                    // Bootloader offers go to boardUpdt on a NaoPlusVirtualDevice and to fwUpdt
                    // otherwise, and are flagged as boot on the offer object itself.
                    if (attempUpdt.getFirmID().equalsIgnoreCase("1540") || attempUpdt.getFirmID().equalsIgnoreCase("1548"))
                    {
                        if (mVirtualDevice instanceof NaoPlusVirtualDevice) boardUpdt = attempUpdt;
                        else fwUpdt = attempUpdt;
                        attempUpdt.setIsBoot(true);
                    }
                    // A bootloader update already found is kept
                    if (mVirtualDevice instanceof NaoPlusVirtualDevice ? boardUpdt == null || !boardUpdt.isBoot() : fwUpdt == null || !fwUpdt.isBoot())
                    {
                        if (!(mVirtualDevice instanceof NaoPlusVirtualDevice))
                        {
                            fwUpdt = attempUpdt;
                        }
                        else boardUpdt = attempUpdt;
                    }
                }
            }
        }
        // When both kinds are found, the board/battery image is downloaded first. fwUpdt is
        // held in updtToLaunchAfter and fetched later through launchFWUpdate.
        if (fwUpdt != null && boardUpdt != null)
        {
            // showLaunchUpdate is cleared so that, after the board file is verified,
            // onDownLoadCompleted prompts with MUSTLAUNCHFWUPDT instead of auto-starting.
            updtToLaunchAfter = fwUpdt;
            showLaunchUpdate = false;
            updt = boardUpdt;
            isAccuUpdt = true;
            // The boolean passed to the task always matches isAccuUpdt, and the retry in
            // onDownLoadCompleted passes the same pair.
            DownloadMajFileDFUTask task = new DownloadMajFileDFUTask(this, boardUpdt.getUrl(), true);
            task.execute();
        }
        else if (fwUpdt != null)
        {
            updt = fwUpdt;
            isAccuUpdt = false;
            DownloadMajFileDFUTask task = new DownloadMajFileDFUTask(this, fwUpdt.getUrl(), false);
            task.execute();
        }
        else if (boardUpdt != null)
        {
            updt = boardUpdt;
            isAccuUpdt = true;
            DownloadMajFileDFUTask task = new DownloadMajFileDFUTask(this, boardUpdt.getUrl(), true);
            task.execute();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // On page 2 every key press returns false without calling super, so the default key
        // handling, including back, is skipped there.
        if (mPager.getCurrentItem() != 2)
        {
            return super.onKeyDown(keyCode, event);
        }
        else
        {
            return false;
        }
    }

    /**
     * These database result callbacks are overridden with empty bodies, so any results passed to
     * this screen are ignored.
     */
    @Override
    public void useCursor(int requestCode, Cursor result)
    {

    }

    @Override
    public <T extends Model> void useData(int requestCode, T data)
    {

    }

    @Override
    public <T extends Model> void useDatas(int requestCode, ArrayList<T> datas)
    {

    }

    public int getCurrentItem()
    {
        return mPager.getCurrentItem();
    }

    public boolean isDontShowUpdate()
    {
        return dontShowUpdate;
    }

    public void setDontShowUpdate(boolean dontShowUpdate)
    {
        this.dontShowUpdate = dontShowUpdate;
    }

    public boolean isAjour()
    {
        // True as soon as an update is selected, before its download has finished or passed the
        // checksum.
        return updt != null;
    }

    public boolean isAccuUpdt()
    {
        return isAccuUpdt;
    }

    public boolean isMandatory()
    {
        return updt != null && updt.isUpdateMandatory();
    }

    /**
     * Set to true when the board prompt is shown with a follow-up firmware stage. The next
     * completed download then starts DfuActivity directly, and the low-battery check applies to
     * that stage.
     */
    private boolean showLaunchUpdate;

    @Override
    public void onDownLoadCompleted()
    {
        // Verifies the downloaded file and decides whether to offer it. Nothing happens if updt
        // was never set.
        if (updt == null)
        {
            return;
        }
        String path = DfuActivity.FILEPATH;
        if (isAccuUpdt)
        {
            path = DfuAccuManager.FILEACCUPATH;
        }

        String hash = BleUtils.calculateMD5(new File(path));
        // With cptChecksum at 0, a bad hash starts retries at counts 0, 1 and 2. A fourth bad file
        // only logs, so there are at most four downloads, and updt stays set.
        if (updt != null && !updt.getChecksum().equalsIgnoreCase(hash))
        {
            if (cptChecksum < 3)
            {
                DownloadMajFileDFUTask task = new DownloadMajFileDFUTask(this, updt.getUrl(), isAccuUpdt);
                task.execute();
                cptChecksum++;
                return;
            }
            Log.e(TAG, "Firmware checksum mismatch, update not offered");
            return;
        }

        // Without battery info, no prompt is shown and the update waits.
        if (mVirtualDevice != null && mVirtualDevice.getBatteryInfo() != null)
        {
            // -1 means the level is unknown and never blocks. Level 15 blocks only while
            // showLaunchUpdate is true; with it false, the normal prompt follows.
            if (mVirtualDevice.getBatteryInfo().getLevelBase100() != -1 && mVirtualDevice.getBatteryInfo().getLevelBase100() < 20 && showLaunchUpdate)
            {
                CustomAlertDialog.getAlertDialog(this, R.string.popup_maj_impossible, R.string.dfu_file_status_ok, 0, null, null).show();
            }
            else
            {
                // Second stage of a two-image update: both markers are cleared before DfuActivity
                // starts, so this launch happens once.
                if (updtToLaunchAfter != null && showLaunchUpdate)
                {
                    Intent intent = new Intent(this, DfuActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.putExtra("ISAUTOUPDATE", true);
                    intent.putExtra("BOOTUPDATE", updt.isBoot());
                    updtToLaunchAfter = null;
                    showLaunchUpdate = false;
                    startActivity(intent);
                }
                else
                {
                    // A postponed update is shown again only when it is mandatory.
                    if (!dontShowUpdate || updt.isUpdateMandatory())
                    {
                        final Intent intent = new Intent(this, DfuActivity.class);
                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.putExtra("ISAUTOUPDATE", true);
                        intent.putExtra("BOOTUPDATE", updt.isBoot());
                        // Asks DfuActivity to chain the firmware stage and arms showLaunchUpdate,
                        // so the download started by launchFWUpdate auto-launches when it
                        // completes.
                        if (updtToLaunchAfter != null)
                        {
                            intent.putExtra("MUSTLAUNCHFWUPDT", true);
                            showLaunchUpdate = true;
                        }
                        if (isAccuUpdt)
                        {
                            intent.putExtra("ISACCUDFU", true);
                        }
                        // Mandatory updates, and any update while the battery level is unknown,
                        // get a single-button dialog with no way to postpone.
                        if (updt.isUpdateMandatory() || mVirtualDevice.getBatteryInfo().getLevelBase100() == -1)
                        {
                            CustomAlertDialog.getAlertDialog(this, R.string.popup_maj_mandatory_yes, R.string.dfu_file_status_ok, 0, null, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    startActivity(intent);
                                }
                            }).show();
                        }
                        else
                        {
                            // One listener sets dontShowUpdate, so later non-mandatory offers are
                            // not prompted; the other starts DfuActivity with the prepared intent.
                            CustomAlertDialog.getAlertDialog(this, R.string.popup_maj_mandatory_no, R.string.dfu_file_status_ok, R.string.plus_tard_caps, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    dontShowUpdate = true;
                                }
                            }, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    startActivity(intent);
                                }
                            }).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the offer's "major.minor" is newer than the installed
     * version/revision chosen by kind: 0 firmware, 1 battery firmware, 2 bootloader, 3 battery
     * bootloader. Any other kind compares against "0"."0". Offer "2.3" against installed 2/1 is
     * true, "2.1" against 2/1 is false, and "1.9" against 2/0 is false. The offer needs at least
     * two numeric parts, or parsing throws.
     */
    private boolean compareVersion(int update, ProductUpdate attempUpdt)
    {
        String myVersion = "0";
        String myRevision = "0";
        String version = attempUpdt.getVersion();
        String[] values = version.split("\\.");
        switch (update)
        {
            case 0:
                myVersion = mVirtualDevice.getSoftwareInfo().getFirmwareVersion();
                myRevision = mVirtualDevice.getSoftwareInfo().getFirmwareRevision();
                break;
            case 1:
                myVersion = mVirtualDevice.getmBatterySofwareInfo().getFirmwareVersionBattery();
                myRevision = mVirtualDevice.getmBatterySofwareInfo().getFirmwareRevisionBattery();
                break;
            case 2:
                myVersion = mVirtualDevice.getSoftwareInfo().getBootloaderVersion();
                myRevision = mVirtualDevice.getSoftwareInfo().getBootloaderRevision();
                break;
            case 3:
                myVersion = mVirtualDevice.getmBatterySofwareInfo().getBootloaderVersionBattery();
                myRevision = mVirtualDevice.getmBatterySofwareInfo().getBootloaderRevisionBattery();
                break;
            default:
                break;
        }
        return !(Integer.valueOf(values[0]) < Integer.valueOf(myVersion))
                && !(Integer.valueOf(values[0]) == Integer.valueOf(myVersion)
                && Integer.valueOf(values[1]) <= Integer.valueOf(myRevision));
    }

    /**
     * Holds the five page fragments, built once in the constructor. Three are also kept in the
     * activity's fields so its getters return the same instances the pager shows.
     */
    class CustomPagerAdapter extends FragmentStatePagerAdapter
    {
        List<Fragment> mFragments = new ArrayList<>();
        List<Fragment.SavedState> mSavedState = new ArrayList<>();

        public CustomPagerAdapter(FragmentManager fm)
        {
            super(fm);

            if (TabHostActivity.this.lampStateFragment == null)
            {
                TabHostActivity.this.lampStateFragment = LampStateFragment.newInstance();
            }
            if (TabHostActivity.this.allProfilesFragment == null)
            {
                TabHostActivity.this.allProfilesFragment = AllProfilesFragment.newInstance();
            }
            if (TabHostActivity.this.live2Fragment == null)
            {
                TabHostActivity.this.live2Fragment = Live2Fragment.getInstance();
            }

            // Added in the same order as mTabTitles and the tab icons.
            mFragments.add(TabHostActivity.this.lampStateFragment);
            mFragments.add(TabHostActivity.this.allProfilesFragment);
            mFragments.add(TabHostActivity.this.live2Fragment);
            mFragments.add(EmergencyFragment.getInstance());
            mFragments.add(PlusFragment.getInstance());
        }

        /**
         * Return the Fragment associated with a specified position.
         *
         * @param position
         */
        @Override
        public Fragment getItem(int position)
        {
            // Returns the stored instance rather than creating a new one; position must be below
            // 5.
            return mFragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            try
            {
                // An IllegalStateException raised by the base class while removing a page is
                // printed and not rethrown.
                super.destroyItem(container, position, object);
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Snapshots are taken first, so slots already overwritten in this loop do not affect
            // later reads.
            final List<Fragment> oldFragments = new ArrayList<>(mFragments);
            final List<Fragment.SavedState> oldStates = new ArrayList<>(mSavedState);
            for (int i = 0; i < getCount(); i++)
            {
                if (i < mFragments.size())
                {
                    Fragment f = mFragments.get(i);
                    if (f != null)
                    {
                        // getItemPosition is not overridden here, so the base class returns
                        // POSITION_UNCHANGED and every fragment keeps its slot.
                        int np = getItemPosition(f);
                        if (np != POSITION_UNCHANGED && np != i)
                        {
                            // A fragment marked POSITION_NONE loses its slot and any saved state;
                            // one reported at a new index is copied from the snapshots to that
                            // index.
                            if (np == POSITION_NONE)
                            {
                                if (i < mSavedState.size())
                                {
                                    mSavedState.set(i, null);
                                }
                                mFragments.set(i, null);
                            }
                            else
                            {
                                while (i >= mFragments.size())
                                {
                                    mFragments.add(null);
                                }
                                if (oldStates.size() > i)
                                {
                                    mSavedState.set(np, oldStates.get(i));
                                }
                                mFragments.set(np, oldFragments.get(i));
                            }
                        }
                    }
                }
            }
            super.notifyDataSetChanged();
        }

        /**
         * Return the number of views available.
         */
        @Override
        public int getCount()
        {
            // Always 5, the number of titles built in onCreate.
            return TabHostActivity.this.mTabTitles.length;
        }

        /**
         * Return the title of the view to be used together with the tab layout.
         *
         * @param position
         */
        @Override
        public CharSequence getPageTitle(int position)
        {
            return TabHostActivity.this.mTabTitles[position];
        }
    }

    public boolean isUpdtToLaunchAfter()
    {
        return updtToLaunchAfter != null;
    }

    public boolean isBootUpdt()
    {
        return updt != null && updt.isBoot();
    }

    public AllProfilesFragment getAllProfilesFragment()
    {
        return allProfilesFragment;
    }

    public void setShowLaunchUpdate(boolean showLaunchUpdate)
    {
        this.showLaunchUpdate = showLaunchUpdate;
    }

    public ProductUpdate getUpdt()
    {
        return updt;
    }

    public void setUpdt(ProductUpdate updt)
    {
        this.updt = updt;
    }

    /**
     * Downloads the deferred firmware into FILEPATH. updtToLaunchAfter is left set so that, with
     * showLaunchUpdate true, onDownLoadCompleted auto-starts DfuActivity and clears it.
     */
    public void launchFWUpdate()
    {
        if (updtToLaunchAfter != null)
        {
            isAccuUpdt = false;
            updt = updtToLaunchAfter;
            DownloadMajFileDFUTask task = new DownloadMajFileDFUTask(this, updtToLaunchAfter.getUrl(), false);
            task.execute();
        }
    }

    @Override
    public boolean isConnecting()
    {
        return connecting;
    }

    public void setConnecting(boolean connecting)
    {
        this.connecting = connecting;
    }

    public LampStateFragment getLampStateFragment()
    {
        return lampStateFragment;
    }

    public Live2Fragment getLive2Fragment()
    {
        // Creates the live fragment on first use if the adapter has not done so yet.
        if (live2Fragment == null)
        {
            live2Fragment = Live2Fragment.getInstance();
        }
        return live2Fragment;
    }
}
