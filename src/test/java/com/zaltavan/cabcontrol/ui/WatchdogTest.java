package com.zaltavan.cabcontrol.ui;

import static com.zaltavan.cabcontrol.CabControlHost.await;
import static com.zaltavan.cabcontrol.CabControlHost.display;
import static com.zaltavan.cabcontrol.CabControlHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.zaltavan.cabcontrol.CabControlApplication;
import com.zaltavan.cabcontrol.CabControlHost;
import com.zaltavan.cabcontrol.ModulePeer;
import com.zaltavan.cabcontrol.R;
import com.zaltavan.cabcontrol.constants.Constants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = CabControlHost.HostApplication.class)
public class WatchdogTest {

    private static ModulePeer peer;

    @BeforeClass
    public static void startPeer() throws Exception {
        peer = new ModulePeer();
        System.setProperty("cabcontrol.port", String.valueOf(peer.port()));
    }

    @AfterClass
    public static void stopPeer() {
        System.clearProperty("cabcontrol.port");
        CabControlApplication.getInstance().getCC().disconnect();
    }

    private static int wifi(Activity control) {
        return shadowOf(((ImageView) control.findViewById(R.id.ANWIFI)).getDrawable()).getCreatedFromResId();
    }

    /** Waits until the digit cells have shown each of the texts. */
    private static boolean shows(Activity control, String... texts) {
        Set<String> seen = new HashSet<String>();
        return await(() -> {
            seen.add(display(control).replace(" ", ""));
            return seen.containsAll(Set.of(texts));
        });
    }

    @Test
    public void aSilentLinkFlashesNoDataOrInternetOnlyWhenItIsDown() throws Exception {
        Activity control = CabControlHost.launch().get();
        assertTrue(await(peer::linked));
        peer.send("D123456");
        assertTrue(await(() -> wifi(control) == R.drawable.annwifi));
        idle(Constants.TIMING_WATCHDOG_TIMEOUT_MS * 3);
        assertEquals("123456", display(control).replace(" ", ""));
        assertEquals(R.drawable.annwifi, wifi(control));

        peer.close();
        assertTrue(shows(control, "NODATA", "123456"));
        assertEquals(R.drawable.ann_wifi_off, wifi(control));

        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        web.start();
        control.getSharedPreferences(Constants.PREFERENCE_NAME, 0).edit().putString(
                Constants.ONLINE_CHECK_URL_PREFERENCE, "http://127.0.0.1:" + web.getAddress().getPort() + "/").commit();
        CabControlApplication.getInstance().isOnline(true);
        assertTrue(shows(control, "INTERNET", "123456"));
        web.stop(0);
    }
}
