/*
 * Robolectric tests of the control screen while it talks over the link to a module peer. Frames
 * pushed with peer.send must show up in the digit cells, annunciators and alarm lamp, and taps or
 * touches on the buttons must show up as frames in peer.received(). Checks either poll with await
 * or let time pass with idle, and blinking views are judged by sample, which collects every
 * distinct value seen over a span. Tests that change button assignments write and commit them
 * before start(), and view and bounds can only be used once start() has brought up control.
 */
package com.zaltavan.cabcontrol.ui;

import static com.zaltavan.cabcontrol.CabControlHost.await;
import static com.zaltavan.cabcontrol.CabControlHost.idle;
import static com.zaltavan.cabcontrol.ModulePeer.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltavan.cabcontrol.CabControlApplication;
import com.zaltavan.cabcontrol.LinkedApp;
import com.zaltavan.cabcontrol.R;
import com.zaltavan.cabcontrol.constants.Constants;
import com.zaltavan.cabcontrol.ui.fragments.ControlFragment;
import com.zaltavan.cabcontrol.ui.fragments.Extension.LetterSpacingTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest extends LinkedApp {

    /**
     * Button assignments sit in these preferences under keys BTN1 to BTN6. Tests write them here
     * before start() and read them back to check what the screen saved, as the swipe test does
     * with BTN4.
     */
    private static SharedPreferences buttons() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BUTTON_DEFS", Context.MODE_PRIVATE);
    }

    /**
     * Looks the view up in the activity that start() brought up, so it is only usable after
     * start().
     */
    private View view(int id) {
        return control.findViewById(id);
    }

    /**
     * Builds a single-pointer event at (x, 10) with down time 0 and dispatches it straight to the
     * view, so x is in the view's own coordinates. The event comes from the MotionEvent pool and
     * is recycled once dispatch returns.
     */
    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Clicks every view first, then waits for each frame in turn. Each check only asks that the
     * frame appear somewhere in all that was received, so the order between frames is not checked
     * and a repeated frame still passes.
     */
    private void tapAndExpect(int[] ids, String... frames) {
        for (int id : ids) {
            view(id).performClick();
        }
        for (String sent : frames) {
            assertTrue(sent, await(() -> peer.received().contains(frame(sent))));
        }
    }

    /** What a view shows, sampled every 50 ms for the given time while the module keeps talking. */
    private Set<Object> sample(long ms, Supplier<Object> shown, String... frames) throws Exception {
        Set<Object> seen = new HashSet<Object>();
        // The loop runs on wall-clock time. The frames are resent every round, before each idle,
        // so the link never goes quiet while the view is watched.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            for (String frame : frames) {
                peer.send(frame);
            }
            idle(50);
            // Only distinct values are kept: a blinking view yields two and a steady one yields
            // one.
            seen.add(shown.get());
        }
        return seen;
    }

    @Test
    public void theAppStartsOnTheControlScreenAndShowsThePeersDisplay() throws Exception {
        start();
        assertTrue(control instanceof ControlActivity);
        // The display text follows the type letter D. The check expects "1250" back from digits(),
        // so the two leading padding spaces do not count.
        peer.send("D  1250");
        assertTrue(await(() -> digits().equals("1250")));
    }

    @Test
    public void displayFillsSixOrEightCellsAndAnnunciatorsBlinkBetweenTheirStates() throws Exception {
        start();
        peer.send("D123456");
        assertTrue(await(() -> digits().equals("123456")));
        // With six characters the extra cell main0 stays hidden. The next frame carries the eight
        // characters "-1234.5-" for the eight-cell case.
        assertEquals(View.INVISIBLE, view(R.id.main0).getVisibility());
        peer.send("D-1234.5-");
        assertTrue(await(() -> digits().equals("-1234.5-")));
        // MOTION on in the _Pos state only, lb in both
        String annunciators = "A100000000000000100000000000000000100";
        // The first eighteen flags are the _Pos states and the last eighteen the _Neg states, as
        // the CabControlTest frame shows. MOTION is set only in the _Pos half, so over 1.5 s it is
        // seen both visible and hidden. lb is set in both halves and is only ever visible, and kg,
        // set in neither, stays hidden.
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE),
                sample(1500, () -> view(R.id.ANMOTION).getVisibility(), "D-1234.5-", annunciators));
        assertEquals(Set.of(View.VISIBLE),
                sample(1000, () -> view(R.id.ANlb).getVisibility(), "D-1234.5-", annunciators));
        assertEquals(View.INVISIBLE, view(R.id.ANkg).getVisibility());
    }

    @Test
    public void theButtonsSendTheirDefaultFunctionsAndPowerSendsOn() throws Exception {
        start();
        // No BUTTON_DEFS are written, so every button uses its default. ibZero is left out because
        // zero is sent only after a long hold, as the zero test shows.
        tapAndExpect(new int[] {R.id.ibNetGross, R.id.ibTare, R.id.ibPause, R.id.ibPrint, R.id.ibEnter, R.id.imgPower},
                "CGross_Net", "CTare", "CPause", "CPrint", "CEnter", "KOn");
    }

    /**
     * Screen rectangle made from the view's on-screen top-left corner plus its measured width and
     * height. It is only meaningful after layout.
     */
    private Rect bounds(int id) {
        View shown = view(id);
        int[] at = new int[2];
        shown.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + shown.getWidth(), at[1] + shown.getHeight());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeAllSixButtonsLieOnTheScreenAndTheSecondRowWorks() throws Exception {
        start();
        Rect content = bounds(android.R.id.content);
        // The failure message is the button's resource entry name, so a failure names the button
        // that lies off screen. Rect.contains also fails if the content rectangle is empty.
        for (int id : new int[] {R.id.ibZero, R.id.ibNetGross, R.id.ibTare, R.id.ibPause, R.id.ibPrint, R.id.ibEnter}) {
            assertTrue(control.getResources().getResourceEntryName(id), content.contains(bounds(id)));
        }
        tapAndExpect(new int[] {R.id.ibEnter}, "CEnter");
    }

    @Test
    public void assignedFunctionsAreShownAndSent() throws Exception {
        String[] functions = {"SELECT", "FUNCTION", "SCALEA", "SCALEB", "SCALEC", "SCALED"};
        int[] ids = {R.id.ibZero, R.id.ibNetGross, R.id.ibTare, R.id.ibPause, R.id.ibPrint, R.id.ibEnter};
        int[] images = {R.drawable.ds_cc_select, R.drawable.ds_cc_function, R.drawable.ds_cc_scalea,
                R.drawable.ds_cc_scaleb, R.drawable.ds_cc_scalec, R.drawable.ds_cc_scaled};
        SharedPreferences.Editor editor = buttons().edit();
        for (int i = 0; i < 6; i++) {
            editor.putString("BTN" + (i + 1), functions[i]);
        }
        // commit() writes synchronously, so all six values are in place before start() builds the
        // screen.
        editor.commit();
        start();
        for (int i = 0; i < 6; i++) {
            // BTN1 to BTN6 go in order to ibZero, ibNetGross, ibTare, ibPause, ibPrint and
            // ibEnter. For example, BTN3 set to SCALEA puts ds_cc_scalea on ibTare.
            assertEquals(functions[i], images[i], imageOf(view(ids[i])));
        }
        // SELECT and FUNCTION go out as K frames, and SCALEA to SCALED as G frames GAa to GAd.
        // ibZero set to SELECT answers a plain click, unlike the default zero.
        tapAndExpect(ids, "KSelect", "KFunction", "GAa", "GAb", "GAc", "GAd");
    }

    @Test
    public void holdingZeroSendsZeroAndLettingGoSoonerSendsNothing() throws Exception {
        // Debug mode is turned on before start(); the checks below read the zero states from
        // COMMSTATUS.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCE_NAME, 0).edit()
                .putBoolean(Constants.SERVER_DEBUG_MODE_PREFERENCE, true).commit();
        start();
        TextView status = (TextView) view(R.id.COMMSTATUS);
        View zero = view(R.id.ibZero);
        touch(zero, MotionEvent.ACTION_DOWN, 10);
        idle(Constants.TIMING_ZERO_TIMEOUT_MS + 300);
        touch(zero, MotionEvent.ACTION_UP, 10);
        assertTrue(await(() -> peer.received().contains(frame("CZero"))));
        // The status lists zero states newest first. After a hold longer than
        // TIMING_ZERO_TIMEOUT_MS it starts with ZERO ZWAIT, and the short press then adds ZWAIT
        // and ZCANCL in front.
        assertTrue(status.getText().toString().startsWith("ZERO ZWAIT"));

        touch(zero, MotionEvent.ACTION_DOWN, 10);
        idle(300);
        touch(zero, MotionEvent.ACTION_UP, 10);
        idle(Constants.TIMING_ZERO_TIMEOUT_MS + 300);
        assertTrue(status.getText().toString().startsWith("ZCANCL ZWAIT ZERO"));
        // The whole received stream is compared, so exactly one CZero frame went out and the short
        // press sent nothing at all.
        assertEquals(frame("CZero"), peer.received());

        // leaving the screen while zero is held
        Set<Throwable> thrown = new HashSet<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread after the activity is destroyed with zero still held are
        // caught here, and none may occur. The previous handler is restored in finally so later
        // tests run with it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            touch(zero, MotionEvent.ACTION_DOWN, 10);
            controller.pause().stop().destroy();
            idle(Constants.TIMING_ZERO_TIMEOUT_MS + 300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Set.of(), thrown);
    }

    @Test
    public void swipingAScaleButtonStepsThroughTheScalesAndKeepsTheChoice() throws Exception {
        // BTN4 is ibPause; the SCALE function turns it into a swipe selector.
        buttons().edit().putString("BTN4", "SCALE").commit();
        start();
        View scale = view(R.id.ibPause);
        // Read in pairs: a swipe direction, then the scale expected after it. From plain SCALE a
        // left swipe gives D. Right steps then go A, B, C, D, wrapping from D to A, and left steps
        // go C, B, A and wrap from A back to D.
        String steps = "<D>A>B>C>D<C<B<A<D";
        for (int i = 0; i < steps.length(); i += 2) {
            boolean right = steps.charAt(i) == '>';
            touch(scale, MotionEvent.ACTION_DOWN, 50);
            // Down at x 50, then move and lift at 110 for a right swipe or at -10 for a left one:
            // 60 px either way.
            touch(scale, MotionEvent.ACTION_MOVE, right ? 110 : -10);
            touch(scale, MotionEvent.ACTION_UP, right ? 110 : -10);
            String function = "SCALE" + steps.charAt(i + 1);
            // Each choice is saved to BTN4 at once. The image follows it as ds_cc_ plus the
            // lower-case function name, for example ds_cc_scalec for SCALEC.
            assertEquals(function, buttons().getString("BTN4", ""));
            assertEquals(function, control.getResources().getIdentifier("ds_cc_" + function.toLowerCase(), "drawable",
                    control.getPackageName()), imageOf(view(R.id.ibPause)));
        }
        // The last step leaves SCALED, so a plain click sends GAd.
        tapAndExpect(new int[] {R.id.ibPause}, "GAd");
    }

    @Test
    public void theLampFollowsTheAlarmRateAndTheHornPlaysUntilItEnds() throws Exception {
        start();
        Supplier<Object> lamp = () -> imageOf(view(R.id.imgLamp));
        peer.send("L0103");
        // L0103 makes the lamp alternate between plain and red, L0100 keeps it red, and L0000
        // turns it off. Each idle(300) lets the change settle, so samples taken before it do not
        // count.
        assertEquals(Set.of(R.drawable.btn_circle, R.drawable.btn_circle_red), sample(1500, lamp));
        peer.send("L0100");
        idle(300);
        assertEquals(Set.of(R.drawable.btn_circle_red), sample(1000, lamp));
        peer.send("L0000");
        idle(300);
        assertEquals(Set.of(R.drawable.btn_circle), sample(500, lamp));

        Object player = field(control.getFragmentManager().findFragmentByTag(ControlFragment.class.getName()), "alarmPlayer");
        // The fragment's alarmPlayer and its mShortPlayer SoundPool are private, so they are
        // reached by reflection. ShadowSoundPool can then tell which sounds were played.
        ShadowSoundPool sound = shadowOf((SoundPool) field(player, "mShortPlayer"));
        peer.send("L0010");
        assertTrue(await(() -> sound.wasResourcePlayed(R.raw.alarm_5000)));
        sound.clearPlayed();
        idle(500);
        // After clearPlayed, half a second with no new play shows the horn is not started again
        // while the same alarm lasts. L0000 ends it, so the next L0010 must start it anew.
        assertFalse(sound.wasResourcePlayed(R.raw.alarm_5000));
        peer.send("L0000");
        idle(300);
        peer.send("L0010");
        assertTrue("a stopped alarm plays again", await(() -> sound.wasResourcePlayed(R.raw.alarm_5000)));
    }

    /**
     * Only fields declared on the object's own class are found, private ones included. A field
     * inherited from a superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theLinkIsDroppedThreeSecondsAfterPauseAndComesBackOnResume() throws Exception {
        start();
        int links = peer.accepted();
        controller.pause();
        idle(2000);
        // Two seconds after pause the link is still up; the await below then waits for it to drop.
        assertTrue(peer.linked());
        assertTrue(await(() -> !peer.linked()));
        assertFalse(CabControlApplication.getInstance().getCC().isConnected());
        Object fragment = control.getFragmentManager().findFragmentByTag(ControlFragment.class.getName());
        controller.stop();
        // stop clears both fragment timers to null.
        assertEquals(null, field(fragment, "timerAnnunciators"));
        assertEquals(null, field(fragment, "timerAlarms"));
        controller.restart().resume();
        // Resuming opens a new connection, seen as exactly one more accepted socket, and both
        // timers are back.
        assertTrue(await(() -> peer.linked() && peer.accepted() == links + 1));
        assertTrue(field(fragment, "timerAnnunciators") != null && field(fragment, "timerAlarms") != null);
    }

    @Test
    public void testActivityShowsTheControlLayoutOnItsOwn() {
        Activity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals("8", ((TextView) test.findViewById(R.id.main1)).getText().toString());
        LetterSpacingTextView motion = test.findViewById(R.id.ANMOTION);
        assertEquals("MOTION", motion.getText().toString());
        motion.setSpacing(3);
        assertEquals("MOTION", motion.getText().toString());
        // setSpacing(3) leaves getText unchanged, but length() counts a spacer between letters:
        // six letters give 11, the length of "M O T I O N".
        assertEquals("M O T I O N".length(), motion.length());
        motion.setText(null);
        // Null text becomes empty text with length 0.
        assertEquals("", motion.getText().toString());
        assertEquals(0, motion.length());
        assertEquals(R.drawable.ds_cc_zero,
                shadowOf(((ImageView) test.findViewById(R.id.ibZero)).getDrawable()).getCreatedFromResId());
    }
}
