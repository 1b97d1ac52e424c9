package com.zaltavan.cabcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zaltavan.cabcontrol.constants.Constants;
import com.zaltavan.cabcontrol.manager.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Android plays on a phone, with Robolectric standing in for it: starts
 * the app against the module at cabcontrol.ip:cabcontrol.port (127.0.0.1:5527, the stand-in in
 * stubs/), prints the display every second for -Dseconds and ends with target/cabcontrol.png.
 * Not part of the default test run: mvn test -Dtest=CabControlHost -Dseconds=20
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CabControlHost.HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CabControlHost {

    /** Plays a device on which the user had already saved the link's and the online check's addresses. */
    public static class HostApplication extends CabControlApplication {
        @Override
        public void onCreate() {
            // The settings are written before super.onCreate so the app reads them at startup;
            // mode 0 is MODE_PRIVATE.
            SharedPreferences settings = getSharedPreferences(Constants.PREFERENCE_NAME, 0);
            SettingsManager.getInstance().setIp(System.getProperty("cabcontrol.ip", "127.0.0.1"), settings);
            // LinkedApp sets cabcontrol.port to its ModulePeer's port before the application is
            // created.
            SettingsManager.getInstance().setPort(Integer.getInteger("cabcontrol.port", 5527), settings);
            settings.edit().putString(Constants.ONLINE_CHECK_URL_PREFERENCE,
                    System.getProperty("cabcontrol.online", "http://127.0.0.1:9/")).commit();
            super.onCreate();
        }
    }

    /** Lets real time pass in short steps, running what was posted to the main thread meanwhile. */
    public static void idle(long ms) {
        // Real time must pass because the link runs on real sockets and threads; each step also
        // delivers what they posted to the main looper.
        long end = System.currentTimeMillis() + ms;
        // The loop runs at least once, so even idle(0) sleeps and drains the looper.
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the condition holds, for at most ten seconds. */
    public static boolean await(BooleanSupplier condition) {
        // Returns false instead of throwing, so callers can assert with their own message.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(20);
        }
        return true;
    }

    /** Builds the activity that the intent names, as the host does for startActivity. */
    public static ActivityController<? extends Activity> build(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; its class is loaded by name.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Launches the manifest's launcher activity and builds the activity that the splash starts. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The launcher activity's controller is dropped; only the activity it starts is returned.
        build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the found intent out.
        if (!await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null)) {
            throw new AssertionError("the splash started nothing");
        }
        return build(next[0]);
    }

    /** What the display cells show, a blank for each hidden cell. */
    public static String display(Activity activity) {
        StringBuilder shown = new StringBuilder();
        // The cells are in screen order. A hidden cell gives a blank so the positions stay
        // aligned.
        for (String cell : new String[] {"main0", "space01", "main1", "space12", "main2", "annun23", "main3",
                "annun34", "main4", "annun45", "main5", "annun56", "main6", "space6", "main7"}) {
            TextView view = activity.findViewById(activity.getResources().getIdentifier(cell, "id", activity.getPackageName()));
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : " ");
        }
        return shown.toString();
    }

    @Test
    public void run() throws Exception {
        Activity control = launch().get();
        for (int second = 1; second <= Integer.getInteger("seconds", 20); second++) {
            idle(1000);
            System.out.println(second + "s [" + display(control) + "]");
        }
        View root = control.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File("target", "cabcontrol.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/cabcontrol.png");
    }
}
