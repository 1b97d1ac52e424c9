/*
 * Tests CabControl against a ModulePeer on a local port. setUp points the link at the peer and
 * registers a listener that records each event, prefixing those delivered off the main looper with
 * OFF MAIN. Because of that prefix, equality checks on the event list also prove main-thread
 * delivery. The listener also keeps the latest alarm, annunciator and three-line objects for field
 * checks, and tearDown disconnects the link before closing the peer.
 */
package com.zaltavan.wifi;

import static com.zaltavan.cabcontrol.CabControlHost.await;
import static com.zaltavan.cabcontrol.CabControlHost.idle;
import static com.zaltavan.cabcontrol.ModulePeer.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.zaltavan.cabcontrol.ModulePeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CabControlTest {

    private ModulePeer peer;
    private final CabControl link = new CabControl();
    /**
     * Events arrive from whichever thread delivers them while the test thread reads the list,
     * hence the copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private ScaleAnnunciators annunciators;
    private ScaleAlarms alarms;
    private String[] threeLine;

    private void record(String event) {
        events.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "OFF MAIN ") + event);
    }

    private final CabControlEvents recorder = new CabControlEvents() {
        public void onAlarmUpdate(ScaleAlarms alarm) { alarms = alarm; record("alarm"); }
        public void onSixCharUpdate(String message) { record("display " + message); }
        public void onAnnunciatorUpdate(ScaleAnnunciators annun) { annunciators = annun; record("annunciators"); }
        public void onSystemEventRaised(Messages message) { record(message.name()); }
        public void onLoadRecordUpdate(String data) { record("record " + data); }
        public void on560LoadRecordUpdate(String data) { record("560 record " + data); }
        public void onThreeLineUpdate(String[] data) { threeLine = data; record("three lines"); }
    };

    @Before
    public void setUp() throws Exception {
        peer = new ModulePeer();
        link.setIPAddress("127.0.0.1");
        link.setPortNumber(peer.port());
        link.addCabControlEventListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        link.disconnect();
        peer.close();
    }

    private void connect() {
        link.connect();
        // The connection is proven from both ends: the link raised WARNING_SOCKET_CONNECTED and
        // the peer holds the socket.
        assertTrue(await(() -> events.contains("WARNING_SOCKET_CONNECTED") && peer.linked()));
    }

    @Test
    public void eachFrameFromTheModuleBecomesItsEventOnTheMainThread() throws Exception {
        connect();
        peer.send("D  1250");
        peer.send("D12345678");
        // motion_up_1_Pos, load_down_4_Pos, GrossDown_6_Pos (the last _Pos), motion_up_1_Neg (the first _Neg)
        // and colon_23_Neg
        peer.send("A100000000000100001100000001000000000");
        peer.send("L1015");
        // The T frame's text is split at carriage returns into three lines.
        peer.send("Tone\rtwo\rthree");
        peer.send("R12:00 GROSS 1250");
        peer.send("I00:1E:C0:01:02:03|2.1|CANADA|6|Yard");
        peer.send("Q560 record");
        assertTrue(await(() -> events.contains("560 record 560 record")));
        assertEquals(List.of("WARNING_SOCKET_CONNECTED", "display   1250", "display 12345678", "annunciators", "alarm",
                "three lines", "record 12:00 GROSS 1250", "560 record 560 record"), events);
        // getSixChar holds the latest display text, eight characters here.
        assertEquals("12345678", link.getSixChar());
        assertTrue(annunciators.motion_up_1_Pos && annunciators.load_down_4_Pos && annunciators.GrossDown_6_Pos
                && annunciators.motion_up_1_Neg && annunciators.colon_23_Neg);
        assertFalse(annunciators.net_down_1_Pos || annunciators.kg_5_Pos || annunciators.GrossDown_6_Neg
                || annunciators.colon_23_Pos || annunciators.load_down_4_Neg);
        // From L1015 the listener gets relay and horn on, lamp off and Rate.Slowest.
        assertTrue(alarms.Relay && !alarms.Lamp && alarms.Horn);
        assertEquals(ScaleAlarms.Rate.Slowest, alarms.Oscillation);
        assertArrayEquals(new String[] {"one", "two", "three"}, threeLine);
        assertArrayEquals(threeLine, link.getThreeLine());
        assertEquals("00:1E:C0:01:02:03 2.1 CANADA 6 Yard", link.getMac() + " " + link.getVersion() + " "
                + link.getCountry() + " " + link.getChannel() + " " + link.getSSID());
    }

    @Test
    public void commandsLeaveInTheirFrames() {
        connect();
        link.sendCommand(ScaleCommands.CC.Tare);
        link.sendCommand(ScaleCommands.GT460.Select);
        // A string already wrapped in ESC (27) and EOT (4) arrives as the GAa frame.
        link.sendCommand((char) 27 + "GAa" + (char) 4);
        assertEquals(Messages.NONE, link.setSSID("Yard", "passphrase"));
        assertEquals(Messages.NONE, link.setSSID("Gate"));
        assertEquals(Messages.NONE, link.setCountry(Countries.COTE_D_IVOIRE));
        assertEquals(Messages.NONE, link.setChannel(WLANChannels.CHANNEL_11));
        // CC commands go out as C frames and GT460 commands as K frames. setSSID joins SSID and
        // passphrase with '|', ending in a bare '|' with no passphrase. The country is sent as its
        // name with the apostrophe, and the channel as its number.
        for (String sent : new String[] {"CTare", "KSelect", "GAa", "SYard|passphrase", "SGate|", "NCOTE D'IVOIRE", "H11"}) {
            assertTrue(sent, await(() -> peer.received().contains(frame(sent))));
        }
    }

    @Test
    public void settingsAreCheckedBeforeTheyAreSentAndNeedALink() {
        String longSsid = "S".repeat(33);
        String longPassphrase = "p".repeat(64);
        // The SSID must hold 1 to 32 characters. The passphrase must hold at most 63, and here 5
        // fails while 10 passes. Both bad gives ERROR_INVALID_SSID_PASSWORD, and a null country or
        // channel is rejected.
        assertEquals(Messages.ERROR_INVALID_SSID, link.setSSID(""));
        assertEquals(Messages.ERROR_INVALID_SSID, link.setSSID(longSsid, "passphrase"));
        assertEquals(Messages.ERROR_INVALID_PASSWORD, link.setSSID("Yard", "short"));
        assertEquals(Messages.ERROR_INVALID_PASSWORD, link.setSSID("Yard", longPassphrase));
        assertEquals(Messages.ERROR_INVALID_SSID_PASSWORD, link.setSSID(longSsid, "short"));
        assertEquals(Messages.ERROR_INVALID_COUNTRY, link.setCountry(null));
        assertEquals(Messages.ERROR_INVALID_CHANNEL, link.setChannel(null));
        // Valid values with no connect() fail only at the write, so the checks run before anything
        // is sent.
        assertEquals(Messages.ERROR_EXCEPTION_ON_SOCKET_WRITE, link.setSSID("S".repeat(32), "p".repeat(63)));
        assertEquals(Messages.ERROR_EXCEPTION_ON_SOCKET_WRITE, link.setCountry(Countries.CANADA));
    }

    @Test
    public void aDroppedLinkComesBackUntilDisconnect() throws Exception {
        link.setAutoReconnect(true);
        connect();
        peer.drop();
        // With auto-reconnect the dropped link comes back by itself, seen as a second accepted
        // socket.
        assertTrue(await(() -> events.equals(
                List.of("WARNING_SOCKET_CONNECTED", "WARNING_SOCKET_DISCONNECTED", "WARNING_SOCKET_CONNECTED"))));
        assertEquals(2, peer.accepted());

        link.disconnect();
        // After disconnect, three seconds pass with no new accept; the fourth event is the
        // disconnect itself.
        idle(3000);
        assertFalse(link.isConnected());
        assertEquals(2, peer.accepted());
        assertEquals("WARNING_SOCKET_DISCONNECTED", events.get(3));

        link.connect();
        // connect() still works after disconnect, giving a third accept.
        assertTrue(await(() -> peer.accepted() == 3 && link.isConnected()));
    }
}
