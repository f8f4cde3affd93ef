package com.pellalia.petzl.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellalia.petzl.activities.MainActivity;
import com.pellalia.petzl.services.BluetoothLeService;
import com.pellalia.petzl.tools.RetrieveProductUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start command (README): starts the manifest's launcher activity under
 * Robolectric, on a phone with Bluetooth and location on, the permissions granted and the app's
 * service bound as Android would, a stand-in lamp bonded and in range (-Dlamp=NaoPlus, TikkaR by
 * default) and the stand-in update server as the update catalogue. It follows every screen the
 * app starts until the app waits for the user, prints each screen's name and visible texts, and
 * writes a screenshot of the last one (-Dscreenshot, target/start-screen.png by default).
 * With -Dtutorial=seen the app starts as on a later launch, after the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UpdateServer server = new UpdateServer();
        System.setProperty(RetrieveProductUpdate.URL_PROPERTY, server.getCatalogueUrl());
        PhoneBluetooth.turnOn();
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // onBind gets null here, where Android passes the binding Intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        // Android never calls onServiceDisconnected on unbindService; Robolectric does by default,
        // which this turns off.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        boolean naoPlus = "NaoPlus".equalsIgnoreCase(System.getProperty("lamp"));
        new StandInLamp("00:11:22:33:44:01", naoPlus ? "NaoPlus" : "TikkaR", naoPlus ? "1A2D" : "154A", true).comeInRange();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("SHOWTUTOBOOL", !"seen".equals(System.getProperty("tutorial"))).commit();

        Activity screen = null;
        Intent next = new Intent(app, MainActivity.class);
        while (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            next = runUntilIdle(app);
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + texts(screen.getWindow().getDecorView()));
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + screen.getClass().getSimpleName() + ": " + file);
        server.stop();
    }

    /**
     * Runs the app (its main thread and its own threads) until it starts another screen, or for
     * 15 s of quiet, when it waits for the user.
     */
    private static Intent runUntilIdle(Application app) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
