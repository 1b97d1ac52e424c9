/*
 * Checks how the screen treats a link that is up but silent versus one that is lost. While linked,
 * the last display and the wifi icon stay through three watchdog timeouts. Once the peer closes,
 * the digits alternate between NODATA and the last value and the wifi icon turns off. After an
 * online check against a local HTTP server, INTERNET takes the place of NODATA.
 */
package com.zaltavan.cabcontrol.ui;

import static com.zaltavan.cabcontrol.CabControlHost.await;
import static com.zaltavan.cabcontrol.CabControlHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zaltavan.cabcontrol.CabControlApplication;
import com.zaltavan.cabcontrol.LinkedApp;
import com.zaltavan.cabcontrol.R;
import com.zaltavan.cabcontrol.constants.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest extends LinkedApp {

    private int wifi() {
        return imageOf(control.findViewById(R.id.ANWIFI));
    }

    /** Waits until the digit cells have shown each of the texts. */
    private boolean shows(String... texts) {
        // seen lives outside the polled condition, so alternating texts collect across polls. The
        // wait passes once each text has appeared at least once.
        Set<String> seen = new HashSet<String>();
        return await(() -> {
            seen.add(digits());
            return seen.containsAll(Set.of(texts));
        });
    }

    @Test
    public void aSilentLinkFlashesNoDataOrInternetOnlyWhenItIsDown() throws Exception {
        start();
        peer.send("D123456");
        assertTrue(await(() -> wifi() == R.drawable.annwifi));
        idle(Constants.TIMING_WATCHDOG_TIMEOUT_MS * 3);
        assertEquals("123456", digits());
        assertEquals(R.drawable.annwifi, wifi());

        peer.close();
        assertTrue(shows("NODATA", "123456"));
        assertEquals(R.drawable.ann_wifi_off, wifi());

        // Port 0 takes a free port. Every path answers 200 with no body, the -1 length.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        web.start();
        // The check URL is committed before isOnline runs, so the check reaches the local server.
        control.getSharedPreferences(Constants.PREFERENCE_NAME, 0).edit().putString(
                Constants.ONLINE_CHECK_URL_PREFERENCE, "http://127.0.0.1:" + web.getAddress().getPort() + "/").commit();
        CabControlApplication.getInstance().isOnline(true);
        assertTrue(shows("INTERNET", "123456"));
        web.stop(0);
    }
}
