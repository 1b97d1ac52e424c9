/*
 * Drives the settings screen through Robolectric against a ModulePeer on loopback. Each test
 * starts the linked app, sends the module's info frame and waits until the link holds its SSID. It
 * then taps the settings button, acts on the settings screen and hands the result back to the
 * control screen the way the host would. The checks look at saved preferences, toasts, dialogs,
 * button images and the exact frames the peer received since start() cleared its buffer. The
 * result codes the screen sets tell its actions apart: 100 for an SSID, 200 for Back, 300 for a
 * country and 900 for a channel.
 */
package com.zaltavan.cabcontrol.activities;

import static com.zaltavan.cabcontrol.CabControlHost.await;
import static com.zaltavan.cabcontrol.CabControlHost.idle;
import static com.zaltavan.cabcontrol.ModulePeer.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.zaltavan.cabcontrol.CabControlApplication;
import com.zaltavan.cabcontrol.CabControlHost;
import com.zaltavan.cabcontrol.LinkedApp;
import com.zaltavan.cabcontrol.ModulePeer;
import com.zaltavan.cabcontrol.R;
import com.zaltavan.cabcontrol.constants.Constants;
import com.zaltavan.cabcontrol.manager.SettingsManager;
import com.zaltavan.cabcontrol.ui.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends LinkedApp {

    /**
     * The request the control screen made, kept so backToControl can answer it with the same
     * intent.
     */
    private ShadowActivity.IntentForResult request;
    private SettingsActivity settings;

    @Override
    protected void start() throws Exception {
        super.start();
        peer.send("I00:1E:C0:01:02:03|2.1|CANADA|6|Yard");
        assertTrue(await(() -> CabControlApplication.getInstance().getCC().getSSID().equals("Yard")));
    }

    /** Taps ibSettings on the control screen and builds the settings screen it starts. */
    private void openSettings() throws Exception {
        control.findViewById(R.id.ibSettings).performClick();
        request = shadowOf(control).getNextStartedActivityForResult();
        // The control screen is paused and stopped while settings is on top, as on a device.
        controller.pause().stop();
        settings = (SettingsActivity) CabControlHost.build(request.intent).get();
    }

    /** Leaves the settings screen and hands its result to the control screen, as the host does. */
    private void backToControl() {
        assertTrue(settings.isFinishing());
        // The result arrives after restart and before resume, the order Android uses for
        // onActivityResult.
        controller.restart();
        shadowOf(control).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        controller.resume();
    }

    private <T extends View> T view(int id) {
        return settings.findViewById(id);
    }

    private void setText(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void select(int spinnerId, String item) {
        Spinner spinner = view(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                // Every matching position is selected; the idle then lets work posted by the
                // selection run before the caller checks its effect.
                spinner.setSelection(i);
            }
        }
        idle(100);
    }

    private SharedPreferences preferences() {
        return control.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void theScreenShowsTheVersionWhatTheModuleReportedAndTheSavedSettings() throws Exception {
        start();
        openSettings();
        assertEquals("Version 1.0", ((TextView) view(R.id.version)).getText().toString());
        String shown = "";
        for (int id : new int[] {R.id.mac, R.id.firmware, R.id.country_edittext, R.id.change_ssid_edittext,
                R.id.change_ip_edittext, R.id.change_port_edittext}) {
            shown += ((EditText) view(id)).getText() + " ";
        }
        assertEquals("00:1E:C0:01:02:03 2.1 CANADA Yard 127.0.0.1 " + peer.port() + " ", shown);
        assertEquals("6", ((Spinner) view(R.id.channelSpinner)).getSelectedItem());
        assertFalse(((CheckBox) view(R.id.debug_mode_checkbox)).isChecked());
    }

    @Test
    public void saveTakesOnlyAnIpAddressAndADigitPortAndSetsDebugMode() throws Exception {
        start();
        openSettings();
        // A host name and a port with a letter in it are both refused, so the saved address and
        // port stay those of the first peer.
        setText(R.id.change_ip_edittext, "scale.local");
        setText(R.id.change_port_edittext, "55a7");
        ((CheckBox) view(R.id.debug_mode_checkbox)).setChecked(true);
        shadowOf(settings).clickMenuItem(R.id.action_edit);
        assertEquals("127.0.0.1", SettingsManager.getInstance().getIp(preferences()));
        assertEquals(peer.port(), SettingsManager.getInstance().getPort(preferences()));
        backToControl();
        // After this save the control screen shows COMMSTATUS; once a link to the second peer is
        // up, the test expects it hidden.
        assertEquals(View.VISIBLE, control.findViewById(R.id.COMMSTATUS).getVisibility());

        // A second peer on another loopback address shows that the saved address and port are the
        // ones the app links to next; try-with-resources closes it before the test ends.
        try (ModulePeer other = new ModulePeer("127.0.0.2")) {
            openSettings();
            setText(R.id.change_ip_edittext, "127.0.0.2");
            setText(R.id.change_port_edittext, String.valueOf(other.port()));
            ((CheckBox) view(R.id.debug_mode_checkbox)).setChecked(false);
            shadowOf(settings).clickMenuItem(R.id.action_edit);
            assertEquals("127.0.0.2", SettingsManager.getInstance().getIp(preferences()));
            assertEquals(other.port(), SettingsManager.getInstance().getPort(preferences()));
            backToControl();
            assertTrue(await(other::linked));
            assertEquals(View.INVISIBLE, control.findViewById(R.id.COMMSTATUS).getVisibility());
        }
    }

    @Test
    public void aBadSsidOrPassphraseKeepsTheScreenAndAGoodOneReachesTheModule() throws Exception {
        start();
        openSettings();
        // Each row holds an SSID, a passphrase and the expected toast. Each bad length is one step
        // past a limit in CabControl.setSSID: 33 against 32, 7 against 8, 64 against 63.
        String[][] refused = {
                {"", "", "SSID field must be set"},
                {"S".repeat(33), "", "SSID must be less than 32 characters"},
                {"Yard", "1234567", "Passphrase must be at least 8 characters"},
                {"Yard", "p".repeat(64), "Passphrase must be less than 63 characters"}};
        for (String[] attempt : refused) {
            setText(R.id.change_ssid_edittext, attempt[0]);
            setText(R.id.change_passphrase_edittext, attempt[1]);
            view(R.id.change_ssid_button).performClick();
            assertEquals(attempt[2], ShadowToast.getTextOfLatestToast());
            assertFalse(settings.isFinishing());
        }
        setText(R.id.change_ssid_edittext, "Gate");
        setText(R.id.change_passphrase_edittext, "passphrase");
        view(R.id.change_ssid_button).performClick();
        // 100 marks an SSID change; the frame goes out only after the control screen gets this
        // result.
        assertEquals(100, shadowOf(settings).getResultCode());
        backToControl();
        // Nothing reaches the peer in the first half second after returning; then exactly one S
        // frame arrives, with SSID and passphrase joined by |.
        idle(500);
        assertEquals("", peer.received());
        assertTrue(await(() -> peer.received().equals(frame("SGate|passphrase"))));
        // The reboot toast comes later than the frame, so it is first checked as absent and then
        // awaited.
        assertFalse(ShadowToast.getTextOfLatestToast().contains("reboot"));
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast().contains("reboot the module")));
    }

    @Test
    public void aChosenCountryClosesTheScreenAndReachesTheModule() throws Exception {
        start();
        openSettings();
        // Choosing a country alone finishes the screen with 300, without a button.
        select(R.id.countrySpinner, "COTE D'IVOIRE");
        assertEquals(300, shadowOf(settings).getResultCode());
        backToControl();
        assertEquals("Updating Country", ShadowToast.getTextOfLatestToast());
        // The country text is sent as is, apostrophe and space included, after an N.
        assertTrue(await(() -> peer.received().equals(frame("NCOTE D'IVOIRE"))));
    }

    private void changeChannel(String channel) throws Exception {
        openSettings();
        select(R.id.channelSpinner, channel);
        ArrayList<View> buttons = new ArrayList<View>();
        // The button is found by its text, searched from the decor view.
        settings.getWindow().getDecorView().findViewsWithText(buttons, "Change channel", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        assertEquals(900, shadowOf(settings).getResultCode());
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aChannelIsSentOnlyOverALiveLink() throws Exception {
        start();
        changeChannel("11");
        backToControl();
        // Over the live link, channel 11 goes out as H11 and a success dialog follows.
        assertTrue(await(() -> peer.received().equals(frame("H11"))));
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertTrue(dialogMessage().startsWith("You have successfully changed the WiFi Channel."));

        changeChannel("3");
        // Dropping the link before the result arrives makes the control screen refuse the change
        // with a dialog.
        CabControlApplication.getInstance().getCC().disconnect();
        backToControl();
        assertEquals("You must be connected to an ERM WIFI to change its channel.", dialogMessage());
        idle(1500);
        // The buffer still holds H11 from the first change, so the check is that no H3 was added
        // in the next second and a half.
        assertFalse(peer.received().contains(frame("H3")));
    }

    @Test
    public void eachSpinnerAssignsItsButtonAFunctionThatTheControlScreenShowsAndSends() throws Exception {
        start();
        openSettings();
        String[] functions = {"TARE", "HOLD", "PRINT", "ADVANCE", "NET/GROSS", "SCALE"};
        int[] spinners = {R.id.btn1spinner, R.id.btn2spinner, R.id.btn3spinner, R.id.btn4spinner, R.id.btn5spinner,
                R.id.btn6spinner};
        int[] buttons = {R.id.ibZero, R.id.ibNetGross, R.id.ibTare, R.id.ibPause, R.id.ibPrint, R.id.ibEnter};
        int[] images = {R.drawable.ds_cc_tare, R.drawable.ds_cc_hold, R.drawable.ds_cc_print, R.drawable.ds_cc_advance,
                R.drawable.ds_cc_netgross, R.drawable.ds_cc_scalea};
        // Spinner choices are saved under BTN1 to BTN6 in the BUTTON_DEFS preferences, and the
        // matching button image on the settings screen changes at once.
        SharedPreferences saved = control.getSharedPreferences("BUTTON_DEFS", Context.MODE_PRIVATE);
        for (int i = 0; i < 6; i++) {
            select(spinners[i], functions[i]);
            assertEquals(functions[i], saved.getString("BTN" + (i + 1), ""));
            assertEquals(functions[i], images[i], imageOf(view(buttons[i])));
        }
        settings.onBackPressed();
        backToControl();
        // Back on the control screen the same six buttons show the chosen images, and a click on
        // each sends its function.
        for (int i = 0; i < 6; i++) {
            ImageView button = control.findViewById(buttons[i]);
            assertEquals(functions[i], images[i], imageOf(button));
            button.performClick();
        }
        // The expected frames map TARE, HOLD, PRINT, ADVANCE and NET/GROSS to CTare, CPause,
        // CPrint, CEnter and CGross_Net. Each is looked for with contains, so their order is not
        // checked.
        for (String sent : new String[] {"CTare", "CPause", "CPrint", "CEnter", "CGross_Net"}) {
            assertTrue(sent, await(() -> peer.received().contains(frame(sent))));
        }
    }

    @Test
    public void backReturnsTwoHundredAndSendsNothingAndUpGoesToTheControlScreen() throws Exception {
        start();
        openSettings();
        settings.onBackPressed();
        // Back finishes the screen with 200, and the control screen sends nothing in response
        // within a second and a half.
        assertEquals(200, shadowOf(settings).getResultCode());
        backToControl();
        idle(1500);
        assertEquals("", peer.received());

        openSettings();
        // Up navigates to the manifest's parent; the navigation itself is the host's (Android's) part
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        // The parent named for the settings screen must be ControlActivity.
        assertEquals(ControlActivity.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
    }
}
