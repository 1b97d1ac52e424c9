package com.zaltavan.cabcontrol;

import static com.zaltavan.cabcontrol.CabControlHost.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The app as CabControlHost starts it, linked to a ModulePeer on 127.0.0.1 through its saved port. */
@Config(application = CabControlHost.HostApplication.class)
public abstract class LinkedApp {

    protected static ModulePeer peer;
    protected ActivityController<? extends Activity> controller;
    protected Activity control;

    @BeforeClass
    public static void startPeer() throws Exception {
        // The peer takes a free port. The property must be set before any test's application is
        // created, since onCreate reads it.
        peer = new ModulePeer();
        System.setProperty("cabcontrol.port", String.valueOf(peer.port()));
    }

    @AfterClass
    public static void stopPeer() throws Exception {
        peer.close();
        // Cleared so later test classes fall back to the default port.
        System.clearProperty("cabcontrol.port");
    }

    @After
    public void dropLink() {
        // Without this, a link or its retries would carry over into the next test.
        CabControlApplication.getInstance().getCC().disconnect();
    }

    /** Launches the app, waits for its link and forgets what the peer received until then. */
    protected void start() throws Exception {
        controller = CabControlHost.launch();
        control = controller.get();
        assertTrue(await(peer::linked));
        // Anything sent during startup is cleared, so tests see only the frames they cause.
        peer.forget();
    }

    /** The text of the visible digit cells. */
    protected String digits() {
        return CabControlHost.display(control).replace(" ", "");
    }

    protected static int imageOf(View view) {
        // This is the drawable resource the image was made from, which lets tests compare with
        // R.drawable ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }
}
