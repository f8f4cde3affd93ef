package com.pellalia.petzl.dfu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState;
import com.pellalia.petzl.dfu.exception.HexFileValidationException;
import com.pellalia.petzl.dfu_accu.DfuAccuManager;

import java.io.IOException;
import java.util.Observable;

/**
 * Firmware update screen. With ISACCUDFU it drives DfuAccuManager over the battery service (the
 * battery image of a Tikka R, the board image of a Nao+); otherwise it hands the image at FILEPATH
 * to DfuService. It shows the progress and the end, and with MUSTLAUNCHFWUPDT it then has
 * TabHostActivity download the second image.
 */
public class DfuActivity extends LampActivity implements DfuService.Listener, View.OnClickListener {

    public static final String TAG = "DfuActivity";
    /**
     * Where DownloadMajFileDFUTask writes the main image. Evaluated when the class loads, so
     * TabHostActivity must already have an instance by then.
     */
    public static final String FILEPATH = TabHostActivity.getInstance().getFilesDir() + "/tmpMaj.hex";

    /**
     * States are handled on the main thread through this handler.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean isAccuDfu;
    private boolean isBootUpdate;
    private boolean mustLaunchFwUpdate;
    private TextView statusText;
    private TextView percentText;
    private ProgressBar progressBar;
    private View startButton;
    private View closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);
        statusText = (TextView) findViewById(R.id.dfu_status);
        percentText = (TextView) findViewById(R.id.dfu_percent);
        progressBar = (ProgressBar) findViewById(R.id.dfu_progress);
        startButton = findViewById(R.id.dfu_start);
        closeButton = findViewById(R.id.dfu_close);
        startButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        Intent intent = getIntent();
        TabHostActivity tabHost = TabHostActivity.getInstance();
        isAccuDfu = intent.getBooleanExtra("ISACCUDFU", false);
        // MaLampeActivity's button sets neither of these: the selected offer tells instead.
        isBootUpdate = intent.getBooleanExtra("BOOTUPDATE", tabHost.isBootUpdt());
        mustLaunchFwUpdate = intent.getBooleanExtra("MUSTLAUNCHFWUPDT", tabHost.isUpdtToLaunchAfter());
        if (intent.getBooleanExtra("ISAUTOUPDATE", false)) {
            // An automatic update starts at once, with no start button.
            startUpdate();
        } else {
            startButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        if (isAccuDfu) {
            // Only the battery update uses DfuAccuManager, so only then is its timer deleted, so
            // that it does not fire after the screen is gone.
            DfuAccuManager.getInstance().deleteTimer();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            startUpdate();
        } else {
            finish();
        }
    }

    private void startUpdate() {
        // The start button is hidden so the update cannot be started twice.
        startButton.setVisibility(View.GONE);
        statusText.setText(R.string.dfu_status_running);
        LampVirtualDevice device = getVirtualDevice();
        if (isAccuDfu) {
            DfuAccuManager manager = DfuAccuManager.getInstance();
            manager.setmVirtualDevice(device);
            manager.setDelegate(this);
            manager.initFile();
            // The states come back through update(); observe before the first request goes out.
            device.addObserver(this);
            // A null state sets NotBegun on the lamp, whose notification asks the battery's
            // software info.
            manager.nextStep(null);
        } else {
            // The lamp's Bluetooth address and the boot flag go with the image path.
            DfuService.start(FILEPATH, device.getDevice().getAddress(), isBootUpdate, this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // The super call keeps LampActivity's own handling of the lamp's notifications.
        super.update(observable, data);
        if (data instanceof AccuProgramState) {
            final AccuProgramState state = (AccuProgramState) data;
            // Posted rather than run in place: nextStep sets states itself, the states come from
            // Bluetooth and timer threads, and its Nao+ end needs the UI thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    int progress = DfuAccuManager.getInstance().nextStep(state);
                    if (progress < 0) {
                        // -1: an error; the manager starts again from the first reset.
                        statusText.setText(R.string.dfu_status_retry);
                        showProgress(0);
                    } else if (progress > progressBar.getProgress()) {
                        statusText.setText(R.string.dfu_status_running);
                        showProgress(progress);
                    }
                }
            });
        }
    }

    /**
     * Called by DfuAccuManager once the lamp has been reset, and by the DfuService listener.
     */
    public void onTransferCompleted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bar is set to 100 whatever the last step reported.
                showProgress(100);
                statusText.setText(R.string.dfu_status_completed);
                closeButton.setVisibility(View.VISIBLE);
                TabHostActivity tabHost = TabHostActivity.getInstance();
                if (mustLaunchFwUpdate) {
                    // The second image is downloaded, checked, then started without a prompt.
                    tabHost.setShowLaunchUpdate(true);
                    tabHost.launchFWUpdate();
                } else {
                    // With no second image to launch, TabHostActivity's update is set to null.
                    tabHost.setUpdt(null);
                }
            }
        });
    }

    @Override
    public void onProgress(final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(percent);
            }
        });
    }

    @Override
    public void onCompleted() {
        onTransferCompleted();
    }

    @Override
    public void onError(final IOException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A file that fails validation gets its own message; in both cases the user can
                // close the screen.
                statusText.setText(e instanceof HexFileValidationException ? R.string.dfu_status_error_file : R.string.dfu_status_error);
                closeButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showProgress(int percent) {
        progressBar.setProgress(percent);
        percentText.setText(getString(R.string.dfu_progress_percent, percent));
    }
}
