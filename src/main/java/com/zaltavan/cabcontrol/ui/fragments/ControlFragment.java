/*
 * Shows a remote readout for a scale: a six- or eight-cell main text, annunciator labels, an alarm
 * lamp and horn, and six buttons whose functions the user can change. The fragment registers as a
 * listener on the shared connection object; its callbacks store the latest text, annunciator and
 * alarm snapshots in fields. Timer tasks post to UI handlers, every 250 ms for annunciators and
 * every 100 ms for alarms, and those handlers redraw from the snapshots. A watchdog timer checks
 * how old the last text update is and, once it is too old, blinks a status message in place of the
 * reading. start() and stop(), called from onResume and onStop, attach and detach the listener and
 * create and cancel the timers; settings results are applied later by one-shot timer tasks.
 */
package com.zaltavan.cabcontrol.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavan.cabcontrol.CabControlApplication;
import com.zaltavan.cabcontrol.R;
import com.zaltavan.cabcontrol.activities.SettingsActivity;
import com.zaltavan.cabcontrol.constants.Constants;
import com.zaltavan.cabcontrol.constants.FragmentConstants;
import com.zaltavan.cabcontrol.constants.NetworkConstants;
import com.zaltavan.cabcontrol.manager.SettingsManager;
import com.zaltavan.cabcontrol.manager.SoundPoolPlayer;
import com.zaltavan.wifi.CabControl;
import com.zaltavan.wifi.CabControlEvents;
import com.zaltavan.wifi.Countries;
import com.zaltavan.wifi.Messages;
import com.zaltavan.wifi.ScaleAlarms;
import com.zaltavan.wifi.ScaleAnnunciators;
import com.zaltavan.wifi.ScaleCommands;
import com.zaltavan.wifi.WLANChannels;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ControlFragment extends Fragment
        implements CabControlEvents,View.OnClickListener{

    /**
     * main0..main7 are the character cells of the main readout, and main0 and main7 are used only
     * for eight-character text. The ann* views are annunciators or separator marks. commStatus is
     * a status line shown only in debug mode.
     */
    private TextView main0, main1, main2, main3, main4, main5, main6, main7,
            ann23,ann34,ann45,ann56,annkg,annlb, annMotion, annId,
            annLoad, annNet, annGross, annTest, annCal,
            space01,space12,space6, commStatus;
    /**
     * These are the same six views that setupButtons finds by id; setupButtonsResume sets their
     * images from the stored function names.
     */
    private ImageButton mainbtn1,mainbtn2,mainbtn3,mainbtn4, mainbtn5, mainbtn6;
    private ImageView imgLamp;
    private ImageView annWifi;

    /**
     * Application object holding the flags stateVariableConnectedState and
     * stateVariableRotateNoDataSquealch, which this fragment sets and clears.
     */
    private CabControlApplication appState;
    private SharedPreferences preferences;
    /**
     * Latest alarm snapshot from onAlarmUpdate. AlarmsTimerTask reads it on the Timer thread and
     * updateAlarms reads it on the UI thread.
     */
    private ScaleAlarms alarms;
    /**
     * X position of the last ACTION_DOWN on a button whose function contains SCALE. Swipe distance
     * is measured from it, and all six buttons share this one field.
     */
    private float mainbtnXLoc=0f;
    /**
     * Last positive channel reported by the connection. It starts at 0 and is passed to the
     * settings screen as an extra.
     */
    private int recordedChannel;
    DisplayMetrics metrics;
    int screenHeight;
    int screenWidth;
    SoundPoolPlayer alarmPlayer;

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so annunciator
     * redraws posted from the Timer thread run on that thread. The message content is ignored.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            displayAnnunciators();
        }
    };
    /**
     * Alarm counterpart of handler: AlarmsTimerTask posts here so lamp and horn changes happen off
     * the Timer thread.
     */
    public Handler handleAlarm = new Handler() {
        public void handleMessage(Message msg) {
            updateAlarms();
        }
    };

    /**
     * Fade from full to 30% opacity, started on every clicked view in onClick.
     */
    private AlphaAnimation aaButtonClick = new AlphaAnimation(1.0f, 0.3f);
    /**
     * Time of the last press or release of a button set to ZERO. ClearUnitTask compares it with
     * the zero timeout to decide whether the hold was long enough.
     */
    public static long tsZeroButtonLast=0;
    /**
     * Time of the last six-character update. The watchdog treats the data as stale once now minus
     * this exceeds TIMING_WATCHDOG_TIMEOUT_MS. Being static, it is shared by every instance of the
     * fragment.
     */
    public static long tsLongLast;
    /**
     * Activity captured in setupWatchdog, used by the watchdog to post its view changes to the UI
     * thread.
     */
    public static Activity watchdogActivity;
    public static boolean watchdogFlash;
    /**
     * A null timer means it is not running. Each setup method creates its timer only when the
     * field is null, and each shutdown method cancels it and sets the field back to null.
     */
    private Timer timerAnnunciators = null;
    private Timer timerAlarms = null;
    private Timer timerWatchDog;
    public static TextView textMainToFlash;

    /**
     * Last string passed to setMainMessage. showMainText uses its length to decide which cells to
     * reveal.
     */
    private String savedMainText = "";
    /**
     * The recorded MAC, version and country are replaced only by non-empty values that differ, so
     * an empty reading keeps the previous one.
     */
    private String recordedMac="";
    private String recordedVersion="";
    private String recordedCountry="";
    /**
     * SSID read when the settings button is clicked and passed to the settings screen.
     */
    private String netSSID=null;

    /**
     * Text chosen by the watchdog on the Timer thread. It is read later by the UI runnable the
     * watchdog posts.
     */
    String flashMsgForMain="";
    /**
     * Last text from onSixCharUpdate, shown during the PreviousData phase of watchdog flashing. It
     * stays empty until the first update arrives.
     */
    String lastMainSix = new String();
    /**
     * Why the watchdog is flashing: None means no flashing. It is recomputed on every stale tick
     * and reset to None on every fresh tick.
     */
    private flashModes flashMode= flashModes.None;
    /**
     * Which of two texts is flashed: PreviousData shows lastMainSix, AlternateData shows the
     * status message. It swaps after three reveals.
     */
    private flashModesStates flashModeState= flashModesStates.PreviousData;
    /**
     * Counts hidden-to-visible flips of the main text while flashing. The UI runnable increments
     * it, and the watchdog resets it to 0 once it reaches 3.
     */
    private int flashModeCount=0;
    /**
     * Guard so that a watchdog tick skips its work while another tick is inside the checking
     * block.
     */
    private boolean watchdogNotInProcess=true;
    /**
     * Tracks whether hideMainText or showMainText ran last. The watchdog flips between the two on
     * each stale tick.
     */
    private boolean isMainTextVisible=true;
    /**
     * Current function name of each button, such as ZERO, NET/GROSS or SCALEB. onClick and
     * actionHandler match these names with contains().
     */
    private String mainbtn1Function;
    private String mainbtn2Function;
    private String mainbtn3Function;
    private String mainbtn4Function;
    private String mainbtn5Function;
    private String mainbtn6Function;
    CabControl _cc;
    /**
     * Name of the preferences file that stores button functions under the keys BTN1..BTN6.
     */
    private String BtnPrefDefinition="BUTTON_DEFS";
    private SharedPreferences BtnSettingsPrefs;
    /**
     * Set once a swipe has stepped the scale and cleared on ACTION_UP, so one finger gesture
     * changes the scale only one step however far it moves.
     */
    private Boolean changingScales=false;

    /**
     * Forces the font scale back to 1.0 when the system setting differs, so sp-sized text renders
     * as at default size. scaledDensity is set to density times 1.0; for example, a user scale of
     * 1.3 is replaced by 1.0 on the base context's resources.
     */
    private void setFontScale() {
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("setfontscale", "setfontscale controlfragment");
        }
        Configuration configuration = getResources().getConfiguration();
        if (configuration.fontScale != 1.0f) {
            if (CabControlApplication.getInstance().debugEnabled()) {
                Log.d("setfontscale", "setfontscale controlfragment changed");
            }
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = new DisplayMetrics();

            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getActivity().getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Wires the screen up in order: fixes the font scale, takes the shared connection object,
     * registers as its listener and connects with auto-reconnect if it is not connected. It then
     * inflates the layout, binds views and buttons, and blanks the readout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        setFontScale();
        _cc = CabControlApplication.getInstance().getCC();
        _cc.addCabControlEventListener(this);
         // Auto-reconnect is set only when a new connection is started; an existing connection
         // keeps its current setting.
         if (!_cc.isConnected()) {
             _cc.setAutoReconnect(true);_cc.connect();
         }

        View v = inflater.inflate(R.layout.autolayouttest_new, container,
                false);
        imgLamp = (ImageView) v.findViewById(R.id.imgLamp);

        // Where do we get the application settings?
        appState = ((CabControlApplication) getActivity()
                .getApplicationContext());

        // Load the default prefs
        preferences = getParentActivity().getSharedPreferences(
                Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);

        // setupViewItems must come first: setupButtons calls hideAllAnnunciators on the bound
        // views, and setupButtonsResume sets images on the mainbtn fields.
        this.setupViewItems(v);
        this.setupButtons(v);
        this.setupButtonsResume();


        // Records the display size in pixels into screenHeight and screenWidth.
        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("NEW METRICS ARE", metrics.toString());
        }

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("NEW HEIGHPIXELS ARE", screenHeight + "");
        }


        // Six spaces take the six-cell path, blanking the visible cells and hiding main0 and
        // main7. Because the length is over 1, this also clears the no-data squelch flag.
        setMainMessage("      ");

        return v;
    }

    /**
     * Puts the application's communication into standby and stops only the watchdog. The
     * annunciator and alarm timers keep running until stop() in onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("onpause", "onpause");
        }
        CabControlApplication.getInstance().setComStandBy();
        shutdownWatchdog();
    }

    /**
     * Detaches the listener, then stop() releases the player and cancels the timers. Setting
     * stateVariableRotateNoDataSquealch to true makes onResume schedule its reset.
     */
    @Override
    public void onStop() {
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("onStop", "onStop");
        }
        if (_cc!= null) {
            _cc.removeCabControlEventListener(this);
        }
        super.onStop();
        stop();
        ((CabControlApplication) getActivity()
                .getApplicationContext()).stateVariableRotateNoDataSquealch = true;
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("nodata", "rotateNoDataSquealch is now true");
        }

    }

    /**
     * Reverses onStop: start() must run before _cc is used, because stop() may have set _cc to
     * null and start() fetches it again. It then shows the connection's current text and reloads
     * button functions that the settings screen may have changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Keeps the display from sleeping while this screen is in front.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("onResume", "onResume");
        }
        setFontScale();
        start();
        CabControlApplication.getInstance().cancelComStandBy();
        // The current six-character text is drawn right away instead of waiting for the next
        // update callback.
        setMainMessage(_cc.getSixChar());

        _cc.getThreeLine();
        // commStatus is shown only when debug mode is set in the preferences.
        if (commStatus != null) {
            commStatus.setVisibility(SettingsManager.getInstance().isDebugMode(preferences)? View.VISIBLE: View.INVISIBLE);
        }
        CabControlApplication app = ((CabControlApplication) getActivity().getApplicationContext());
        // If onStop raised the squelch flag, a one-shot task clears it after
        // REFRESH_TIME_NO_DATA_SQUELCH. setMainMessage may clear it sooner when any text longer
        // than one character arrives.
        if (app.stateVariableRotateNoDataSquealch) {
            ResetSquealchTimerTask rt = new ResetSquealchTimerTask();
            Timer t = new Timer();
            rt.setApp(app);
            if (CabControlApplication.getInstance().debugEnabled()) {
                Log.d("nodata", "queue reset squelch");
            }
            t.schedule(rt,NetworkConstants.REFRESH_TIME_NO_DATA_SQUELCH);

        }
        setupButtonsResume();
    }
    /**
     * Handles raw touches for one button and returns the function name the caller stores back;
     * only a scale swipe changes it. For ZERO, a press stamps the time, schedules ClearUnitTask
     * and dims the button. For a scale function, a horizontal move of at least 50 px steps the
     * scale once and saves the new name under PrefsBtn.
     */
    private String actionHandler(final ImageButton btn,
                                 MotionEvent event, String btnFunction,
                                 String PrefsBtn) {
        Boolean RightSwipe=false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // With zero timeout T: press at 0 and release at 500, and when the task runs at T
                // it finds elapsed T-500 < T, so it shows ZCANCL. Held past T, no release updates
                // the stamp, elapsed reaches T, and the zero command is sent.
                if (btnFunction.contains("ZERO")){
                    tsZeroButtonLast=System.currentTimeMillis();
                    setCommStatus("ZWAIT");
                    Timer t = new Timer();
                    t.schedule(new ClearUnitTask(t),
                            Constants.TIMING_ZERO_TIMEOUT_MS);
                    // The button stays at 30% opacity until ACTION_UP puts it back to full.
                    btn.setAlpha(0.3f);
                }
                if (btnFunction.contains("SCALE")) {
                    mainbtnXLoc=event.getX();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // The release restamps the time, which is what makes the pending ClearUnitTask
                // cancel a short press.
                if (btnFunction.contains("ZERO")){
                    tsZeroButtonLast=System.currentTimeMillis();
                    btn.setAlpha(1.0f);
                }
                if (btnFunction.contains("SCALE")) {
                    changingScales=false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (btnFunction.contains("SCALE")) {
                    // If the finger has not moved, currloc equals mainbtnXLoc, so RightSwipe is
                    // false and the distance is 0, which is under 50, and the move is ignored.
                    float currloc=event.getX();
                    if (mainbtnXLoc<currloc){
                        RightSwipe=true;
                    }else {
                        RightSwipe=false;
                    }
                    // ignore moves shorter than 50px and repeats until the finger is lifted
                    if ((currloc-mainbtnXLoc<50&&RightSwipe)
                            ||(mainbtnXLoc-currloc<50&&!RightSwipe)
                            ||(changingScales)){
                        break;
                    }
                    changingScales=true;
                    // commit() writes the new name synchronously, so setupButtonsResume on the
                    // next resume reads it back.
                    BtnSettingsPrefs = getParentActivity().getSharedPreferences(BtnPrefDefinition, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = BtnSettingsPrefs.edit();
                    String btnName=Handle_Scale_Btn_Swipe(RightSwipe,btn,btnFunction);
                    editor.putString(PrefsBtn, btnName);
                    editor.commit();
                    return btnName;
                }
                break;

            default:
                break;
        }
        return btnFunction;
    }

    /**
     * Gives each of the six buttons both the shared click listener and its own touch listener. The
     * onTouch methods return false, so the view still runs its own click handling after
     * actionHandler sees the event. Each touch listener writes actionHandler's result back into
     * its button's function field under a fixed key, BTN1 to BTN6. The power image and the
     * settings button get only the click listener.
     */
    private void setupButtons(View v) {
        hideAllAnnunciators();

        //buttons and event handlers
        final ImageButton btn1 = (ImageButton) v.findViewById(R.id.ibZero);
        // Because onClick has no ZERO branch, a click on a ZERO button only fades it; the zero
        // command comes from the held-press path in actionHandler.
        btn1.setOnClickListener(this);
        btn1.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility") @Override
            public boolean onTouch(View v, MotionEvent event) {
                mainbtn1Function=actionHandler(btn1,event,mainbtn1Function,"BTN1");
                return false;
            }
        });
        final ImageButton btn2 = (ImageButton) v.findViewById(R.id.ibNetGross);
        btn2.setOnClickListener(this);
        btn2.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility") @Override
            public boolean onTouch(View v, MotionEvent event) {
                mainbtn2Function=actionHandler(btn2,event,mainbtn2Function,"BTN2");
                return false;
            }
        });
        final ImageButton btn3 = (ImageButton) v.findViewById(R.id.ibTare);
        btn3.setOnClickListener(this);
        btn3.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility") @Override
            public boolean onTouch(View v, MotionEvent event) {
                mainbtn3Function=actionHandler(btn3,event,mainbtn3Function,"BTN3");
                return false;
            }
        });
        final ImageButton btn4 = (ImageButton) v.findViewById(R.id.ibPause);
        btn4.setOnClickListener(this);
        btn4.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility") @Override
            public boolean onTouch(View v, MotionEvent event) {
                mainbtn4Function=actionHandler(btn4,event,mainbtn4Function,"BTN4");
                return false;
            }
        });
        final ImageButton btn5 = (ImageButton) v.findViewById(R.id.ibPrint);
        btn5.setOnClickListener(this);
        btn5.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility") @Override
            public boolean onTouch(View v, MotionEvent event) {
                mainbtn5Function=actionHandler(btn5,event,mainbtn5Function,"BTN5");
                return false;
            }
        });
        final ImageButton btn6 = (ImageButton) v.findViewById(R.id.ibEnter);
        btn6.setOnClickListener(this);
        btn6.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility") @Override
            public boolean onTouch(View v, MotionEvent event) {
                mainbtn6Function=actionHandler(btn6,event,mainbtn6Function,"BTN6");
                return false;
            }
        });
        final ImageView imgPower = (ImageView) v.findViewById(R.id.imgPower);
        imgPower.setOnClickListener(this);
        final ImageButton btnSettings = (ImageButton) v
                .findViewById(R.id.ibSettings);
        btnSettings.setOnClickListener(this);
    }

    /**
     * Loads the six stored function names. A missing or empty key falls back to that button's
     * default name without changing its image, so the layout's own image stays.
     */
    private void setupButtonsResume() {
        SharedPreferences btnPrefs = getActivity().getSharedPreferences(BtnPrefDefinition, Context.MODE_PRIVATE);
        String BtnCurrentFunc=btnPrefs.getString("BTN1","");
        mainbtn1Function=setButtonImages(mainbtn1,BtnCurrentFunc,"BTN1");
        BtnCurrentFunc=btnPrefs.getString("BTN2","");
        mainbtn2Function=setButtonImages(mainbtn2,BtnCurrentFunc,"BTN2");
        BtnCurrentFunc=btnPrefs.getString("BTN3","");
        mainbtn3Function=setButtonImages(mainbtn3,BtnCurrentFunc,"BTN3");
        BtnCurrentFunc=btnPrefs.getString("BTN4","");
        mainbtn4Function=setButtonImages(mainbtn4,BtnCurrentFunc,"BTN4");
        BtnCurrentFunc=btnPrefs.getString("BTN5","");
        mainbtn5Function=setButtonImages(mainbtn5,BtnCurrentFunc,"BTN5");
        BtnCurrentFunc=btnPrefs.getString("BTN6","");
        mainbtn6Function=setButtonImages(mainbtn6,BtnCurrentFunc,"BTN6");

    }

    /**
     * Returns the function name to store for a button and, when the name is non-empty, sets the
     * matching image. Specific scale names are checked before bare SCALE, which gets the SCALEA
     * image. A non-empty name that matches nothing is returned unchanged with the image untouched,
     * and an empty name with an unknown btnID returns "".
     */
    private String setButtonImages(ImageButton btn,String btnFunction,String btnID) {
        if (btnFunction==null||btnFunction.isEmpty()) {
            // no stored function: fall back to the button's default
            if (btnID.contains("BTN1")) {
                return "ZERO";
            } else if (btnID.contains("BTN2")) {
                return "NET/GROSS";
            } else if (btnID.contains("BTN3")) {
                return "TARE";
            } else if (btnID.contains("BTN4")) {
                return "HOLD";
            } else if (btnID.contains("BTN5")) {
                return "PRINT";
            } else if (btnID.contains("BTN6")) {
                return "ADVANCE";
            }
            return "";
        }
        if (btnFunction.contains(("ZERO"))){
            btn.setImageResource(R.drawable.ds_cc_zero);
        } else if (btnFunction.contains(("NET/GROSS"))){
            btn.setImageResource(R.drawable.ds_cc_netgross);
        } else if (btnFunction.contains(("TARE"))){
            btn.setImageResource(R.drawable.ds_cc_tare);
        } else if (btnFunction.contains(("HOLD"))){
            btn.setImageResource(R.drawable.ds_cc_hold);
        } else if (btnFunction.contains( "PRINT")){
            btn.setImageResource(R.drawable.ds_cc_print);
        } else if (btnFunction.contains("ADVANCE")){
            btn.setImageResource(R.drawable.ds_cc_advance);
        } else if (btnFunction.contains("SELECT")){
            btn.setImageResource(R.drawable.ds_cc_select);
        } else if (btnFunction.contains("FUNCTION")){
            btn.setImageResource(R.drawable.ds_cc_function);
        } else if (btnFunction.contains("SCALEA")){
            btn.setImageResource(R.drawable.ds_cc_scalea);
        } else if (btnFunction.contains("SCALEB")){
            btn.setImageResource(R.drawable.ds_cc_scaleb);
        } else if (btnFunction.contains("SCALEC")){
            btn.setImageResource(R.drawable.ds_cc_scalec);
        } else if (btnFunction.contains("SCALED")){
            btn.setImageResource(R.drawable.ds_cc_scaled);
        } else if (btnFunction.contains("SCALE")){
            btn.setImageResource(R.drawable.ds_cc_scalea);
        }

        return btnFunction;

    }

    /**
     * Steps a scale button around the ring A, B, C, D: a right swipe goes forward (D wraps to A),
     * a left swipe goes back (A wraps to D). Bare SCALE counts as A. The caller passes only names
     * containing SCALE, so the last branch catches any that the specific ones miss.
     */
    private String Handle_Scale_Btn_Swipe(Boolean RightSwipe,ImageButton btn,String btnFunction)
    {
                        if (btnFunction.contains("SCALEA")){
                            if (RightSwipe){
                                btn.setImageResource(R.drawable.ds_cc_scaleb);
                                return "SCALEB";
                            }else{
                                btn.setImageResource(R.drawable.ds_cc_scaled);
                                return "SCALED";
                            }
                           } else if (btnFunction.contains("SCALEB")){
                            if (RightSwipe){
                                btn.setImageResource(R.drawable.ds_cc_scalec);
                                return "SCALEC";
                            }else{
                                btn.setImageResource(R.drawable.ds_cc_scalea);
                                return "SCALEA";
                            }

                        } else if (btnFunction.contains("SCALEC")){
                            if (RightSwipe){
                                btn.setImageResource(R.drawable.ds_cc_scaled);
                                return "SCALED";
                            }else{
                                btn.setImageResource(R.drawable.ds_cc_scaleb);
                                return "SCALEB";
                            }
                        } else if (btnFunction.contains("SCALED")){
                            if (RightSwipe){
                                btn.setImageResource(R.drawable.ds_cc_scalea);
                                return "SCALEA";
                            }else{
                                btn.setImageResource(R.drawable.ds_cc_scalec);
                                return "SCALEC";
                            }

                        } else if (btnFunction.contains("SCALE")) {
                            if (RightSwipe){
                                btn.setImageResource(R.drawable.ds_cc_scaleb);
                                return "SCALEB";
                            }else{
                                btn.setImageResource(R.drawable.ds_cc_scaled);
                                return "SCALED";
                            }
                        }
        return "";
    }

    /**
     * Fades the clicked view, then turns the clicked button's current function name into a
     * command. All six button cases use the same name-to-command chain, and a name with no branch,
     * such as ZERO, sends nothing. The power image sends the on command, and the settings button
     * opens SettingsActivity with request code 1.
     */
    @Override
    public void onClick(View v) {

        v.startAnimation(aaButtonClick);
        switch (v.getId()) {
            // The contains() tests never overlap, because no function name contains another's
            // keyword. The four scale choices send one raw string each, built from char codes 27
            // and 4 around "GA" and the lowercase scale letter.
            case R.id.ibZero:{
                if (mainbtn1Function.contains("NET/GROSS")) {
                    _cc.sendCommand(ScaleCommands.CC.Gross_Net);
                } else if (mainbtn1Function.contains("TARE")) {
                    _cc.sendCommand(ScaleCommands.CC.Tare);
                } else if (mainbtn1Function.contains("HOLD")) {
                    _cc.sendCommand(ScaleCommands.CC.Pause);
                } else if (mainbtn1Function.contains("PRINT")){
                    _cc.sendCommand(ScaleCommands.CC.Print);
                } else if (mainbtn1Function.contains("ADVANCE")){
                    _cc.sendCommand(ScaleCommands.CC.Enter);
                } else if (mainbtn1Function.contains("SELECT")){
                    _cc.sendCommand(ScaleCommands.GT460.Select);
                } else if (mainbtn1Function.contains("FUNCTION")){
                    _cc.sendCommand(ScaleCommands.GT460.Function);
                } else if (mainbtn1Function.contains("SCALEA")){
                    _cc.sendCommand((char)27+"GAa"+(char)4);
                } else if (mainbtn1Function.contains("SCALEB")){
                    _cc.sendCommand((char)27+"GAb"+(char)4);
                } else if (mainbtn1Function.contains("SCALEC")){
                    _cc.sendCommand((char)27+"GAc"+(char)4);
                } else if (mainbtn1Function.contains("SCALED")){
                    _cc.sendCommand((char)27+"GAd"+(char)4);
                }
                break;
            }
            case R.id.ibNetGross:{
                if (mainbtn2Function.contains("NET/GROSS")) {
                    _cc.sendCommand(ScaleCommands.CC.Gross_Net);
                } else if (mainbtn2Function.contains("TARE")) {
                    _cc.sendCommand(ScaleCommands.CC.Tare);
                } else if (mainbtn2Function.contains("HOLD")) {
                    _cc.sendCommand(ScaleCommands.CC.Pause);
                } else if (mainbtn2Function.contains("PRINT")){
                    _cc.sendCommand(ScaleCommands.CC.Print);
                } else if (mainbtn2Function.contains("ADVANCE")){
                    _cc.sendCommand(ScaleCommands.CC.Enter);
                } else if (mainbtn2Function.contains("SELECT")){
                    _cc.sendCommand(ScaleCommands.GT460.Select);
                } else if (mainbtn2Function.contains("FUNCTION")){
                    _cc.sendCommand(ScaleCommands.GT460.Function);
                } else if (mainbtn2Function.contains("SCALEA")){
                    _cc.sendCommand((char)27+"GAa"+(char)4);
                } else if (mainbtn2Function.contains("SCALEB")){
                    _cc.sendCommand((char)27+"GAb"+(char)4);
                } else if (mainbtn2Function.contains("SCALEC")){
                    _cc.sendCommand((char)27+"GAc"+(char)4);
                } else if (mainbtn2Function.contains("SCALED")){
                    _cc.sendCommand((char)27+"GAd"+(char)4);
                }
                break;
            }
            case R.id.ibTare:{
                if (mainbtn3Function.contains("NET/GROSS")) {
                    _cc.sendCommand(ScaleCommands.CC.Gross_Net);
                } else if (mainbtn3Function.contains("TARE")) {
                    _cc.sendCommand(ScaleCommands.CC.Tare);
                } else if (mainbtn3Function.contains("HOLD")) {
                    _cc.sendCommand(ScaleCommands.CC.Pause);
                } else if (mainbtn3Function.contains("PRINT")){
                    _cc.sendCommand(ScaleCommands.CC.Print);
                } else if (mainbtn3Function.contains("ADVANCE")){
                    _cc.sendCommand(ScaleCommands.CC.Enter);
                } else if (mainbtn3Function.contains("SELECT")){
                    _cc.sendCommand(ScaleCommands.GT460.Select);
                } else if (mainbtn3Function.contains("FUNCTION")){
                    _cc.sendCommand(ScaleCommands.GT460.Function);
                } else if (mainbtn3Function.contains("SCALEA")){
                    _cc.sendCommand((char)27+"GAa"+(char)4);
                } else if (mainbtn3Function.contains("SCALEB")){
                    _cc.sendCommand((char)27+"GAb"+(char)4);
                } else if (mainbtn3Function.contains("SCALEC")){
                    _cc.sendCommand((char)27+"GAc"+(char)4);
                } else if (mainbtn3Function.contains("SCALED")){
                    _cc.sendCommand((char)27+"GAd"+(char)4);
                }
                break;
            }
            case R.id.ibPause: {
                if (mainbtn4Function.contains("NET/GROSS")) {
                    _cc.sendCommand(ScaleCommands.CC.Gross_Net);
                } else if (mainbtn4Function.contains("TARE")) {
                    _cc.sendCommand(ScaleCommands.CC.Tare);
                } else if (mainbtn4Function.contains("HOLD")) {
                    _cc.sendCommand(ScaleCommands.CC.Pause);
                } else if (mainbtn4Function.contains("PRINT")){
                    _cc.sendCommand(ScaleCommands.CC.Print);
                } else if (mainbtn4Function.contains("ADVANCE")){
                    _cc.sendCommand(ScaleCommands.CC.Enter);
                } else if (mainbtn4Function.contains("SELECT")){
                    _cc.sendCommand(ScaleCommands.GT460.Select);
                } else if (mainbtn4Function.contains("FUNCTION")){
                    _cc.sendCommand(ScaleCommands.GT460.Function);
                } else if (mainbtn4Function.contains("SCALEA")){
                    _cc.sendCommand((char)27+"GAa"+(char)4);
                } else if (mainbtn4Function.contains("SCALEB")){
                    _cc.sendCommand((char)27+"GAb"+(char)4);
                } else if (mainbtn4Function.contains("SCALEC")){
                    _cc.sendCommand((char)27+"GAc"+(char)4);
                } else if (mainbtn4Function.contains("SCALED")){
                    _cc.sendCommand((char)27+"GAd"+(char)4);
                }
                break;
            }
            case R.id.ibPrint: {
                if (mainbtn5Function.contains("NET/GROSS")) {
                    _cc.sendCommand(ScaleCommands.CC.Gross_Net);
                } else if (mainbtn5Function.contains("TARE")) {
                    _cc.sendCommand(ScaleCommands.CC.Tare);
                } else if (mainbtn5Function.contains("HOLD")) {
                    _cc.sendCommand(ScaleCommands.CC.Pause);
                } else if (mainbtn5Function.contains("PRINT")){
                    _cc.sendCommand(ScaleCommands.CC.Print);
                } else if (mainbtn5Function.contains("ADVANCE")){
                    _cc.sendCommand(ScaleCommands.CC.Enter);
                } else if (mainbtn5Function.contains("SELECT")){
                    _cc.sendCommand(ScaleCommands.GT460.Select);
                } else if (mainbtn5Function.contains("FUNCTION")){
                    _cc.sendCommand(ScaleCommands.GT460.Function);
                } else if (mainbtn5Function.contains("SCALEA")) {
                    _cc.sendCommand((char) 27 + "GAa" + (char) 4);
                } else if (mainbtn5Function.contains("SCALEB")) {
                    _cc.sendCommand((char) 27 + "GAb" + (char) 4);
                } else if (mainbtn5Function.contains("SCALEC")) {
                    _cc.sendCommand((char) 27 + "GAc" + (char) 4);
                } else if (mainbtn5Function.contains("SCALED")) {
                    _cc.sendCommand((char) 27 + "GAd" + (char) 4);
                }
                break;
            }
            case R.id.ibEnter: {
                if (mainbtn6Function.contains("NET/GROSS")) {
                    _cc.sendCommand(ScaleCommands.CC.Gross_Net);
                } else if (mainbtn6Function.contains("TARE")) {
                    _cc.sendCommand(ScaleCommands.CC.Tare);
                } else if (mainbtn6Function.contains("HOLD")) {
                    _cc.sendCommand(ScaleCommands.CC.Pause);
                } else if (mainbtn6Function.contains("PRINT")){
                    _cc.sendCommand(ScaleCommands.CC.Print);
                } else if (mainbtn6Function.contains("ADVANCE")){
                    _cc.sendCommand(ScaleCommands.CC.Enter);
                } else if (mainbtn6Function.contains("SELECT")){
                    _cc.sendCommand(ScaleCommands.GT460.Select);
                } else if (mainbtn6Function.contains("FUNCTION")){
                    _cc.sendCommand(ScaleCommands.GT460.Function);
                } else if (mainbtn6Function.contains("SCALEA")){
                    _cc.sendCommand((char)27+"GAa"+(char)4);
                } else if (mainbtn6Function.contains("SCALEB")){
                    _cc.sendCommand((char)27+"GAb"+(char)4);
                } else if (mainbtn6Function.contains("SCALEC")){
                    _cc.sendCommand((char)27+"GAc"+(char)4);
                } else if (mainbtn6Function.contains("SCALED")){
                    _cc.sendCommand((char)27+"GAd"+(char)4);
                }
                break;
            }
            case R.id.imgPower:
                _cc.sendCommand(ScaleCommands.GT460.On);
                break;
            // The recorded values are refreshed just before launch; each update keeps the previous
            // value when the connection reports an empty one or a non-positive channel.
            case R.id.ibSettings:{
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                updateRecordedMac();
                updateRecordedVersion();
                updateRecordedCountry();
                updateRecordedChannel();
                netSSID=_cc.getSSID();
                Log.d("settingsclick", "settingsclick ssid "+netSSID);
                i.putExtra("recordedMac", recordedMac);
                i.putExtra("recordedVersion", recordedVersion);
                i.putExtra("recordedCountry", recordedCountry);
                i.putExtra("recordedChannel",recordedChannel);
                i.putExtra("ssid",netSSID);
                // The result comes back through onActivityResult, which dispatches on resultCode
                // and ignores the request code.
                startActivityForResult(i, 1);}
                break;

        }

    }
    /**
     * Reason for watchdog flashing: NoData when not connected and offline, Internet when not
     * connected but online, None when connected or when data is fresh.
     */
    public enum flashModes
    {
        None,
        NoData,
        Internet
    }
    /**
     * Which text the watchdog blinks: the last real reading or the status message.
     */
    public enum flashModesStates
    {
        PreviousData,
        AlternateData
    }
    /**
     * One-shot task that clears the no-data squelch flag on the application. setApp must be called
     * before it runs, since appState starts null.
     */
    public class ResetSquealchTimerTask extends TimerTask{
        CabControlApplication appState=null;
        public void setApp(CabControlApplication app){appState=app;}
        @Override
        public void run() {
            appState.stateVariableRotateNoDataSquealch=false;
            Log.d("nodata", "sqealch set to false");
        }
    }
    /**
     * Runs once, TIMING_ZERO_TIMEOUT_MS after a press on a ZERO button. It sends zero only when no
     * press or release has restamped tsZeroButtonLast within that window.
     */
    public class ClearUnitTask extends TimerTask {
        Timer timer;
        public ClearUnitTask(Timer timer){ this.timer=timer;}
        @Override
        public void run() {
            // This is the timer's only run; cancelling it here ends the timer's thread afterwards.
            timer.cancel();
            // Example: when the last stamp is the press itself, the elapsed time equals the
            // timeout, which meets >=, so the zero is sent.
            if ((System.currentTimeMillis()-tsZeroButtonLast)>= Constants.TIMING_ZERO_TIMEOUT_MS){
                setCommStatus("ZERO");
                // stop() clears _cc when the user has left the screen meanwhile.
                if (_cc != null) {
                    _cc.sendCommand(ScaleCommands.CC.Zero);
                }
            }else {
                setCommStatus("ZCANCL");
            }
        }
    }

    /**
     * Each text update restarts the watchdog window, so any flashing ends on the next tick. The
     * text is also saved as the reading to alternate with during a later timeout.
     */
    @Override
    public void onSixCharUpdate(final String sixChar) {
        resetWatchdog();
        lastMainSix=sixChar;
        setMainMessage(sixChar);
    }

    /**
     * Three-line updates are not shown on this screen.
     */
    @Override
    public void onThreeLineUpdate(String[] s) {
    }

    /**
     * Stores the snapshot for the next 250 ms redraw. If the watchdog stopped the annunciator
     * timer during a timeout, the first update after that restarts it.
     */
    @Override
    public void onAnnunciatorUpdate(ScaleAnnunciators scaleAnnunciators) {
        this.annunciators=scaleAnnunciators;
        if(this.timerAnnunciators==null){
            setupAnnunciators();
        }
    }

    /**
     * Stores the snapshot and restarts the alarm timer if it is not running. Redraws come only
     * from the timer, never from this callback.
     */
    @Override
    public void onAlarmUpdate(ScaleAlarms alarms) {
        this.alarms=alarms;
        if(this.timerAlarms==null){
            setupAlarms();
        }
        if (CabControlApplication.getInstance().debugEnabled()){
            Log.i("Alarms", "Alarms Horn - " + alarms.Horn);
            Log.i("Alarms", "Alarms Lamp - " + alarms.Lamp);
            Log.i("Alarms", "Alarms Relay - " + alarms.Relay);
            Log.i("Alarms", "Alarms Speed - " + alarms.Oscillation);

        }
    }

    /**
     * Logs the event in debug builds; every message type is then accepted without any action.
     */
    @Override
    public void onSystemEventRaised(Messages messages) {
        if (CabControlApplication.getInstance().debugEnabled()){
            Log.i("System Message", "System Message : " + messages.name());
        }
        switch (messages) {
            case ACK:
                break;
            case NACK:
                break;
            case EmptyErrorQueue:
                break;
            case ConnectionStateChanged:
                break;
            case StartUp:
                break;
            case ShutDown:
                break;
            case NYI:
                break;
            case RECONNECT:
                break;
            case MobileNotInstalled:
                break;
            case ScaleComTimedOut:
                break;
            case ERMTimedOut:
                break;
        }

    }
    /**
     * Keeps the previous MAC when the connection reports an empty string.
     */
    private void updateRecordedMac(){
        String mac=_cc.getMac();
        if(!mac.equals("")&&!mac.equals(recordedMac)){
            recordedMac=mac;
        }
    }
    private void updateRecordedVersion(){
        String version=_cc.getVersion();
        if(!version.equals("") && !version.equals(recordedVersion)){
            recordedVersion = version;
        }
    }
    private void updateRecordedCountry(){
        String country=_cc.getCountry();
        if(!country.equals("")&&!country.equals(recordedCountry)){
            recordedCountry = country;
        }
    }
    /**
     * Only a positive channel replaces recordedChannel. Any exception from the connection is
     * swallowed, leaving the previous value, and 0 is kept when no channel was ever read.
     */
    private void updateRecordedChannel(){
        int channel;
        try
        {
            channel=_cc.getChannel();
            if (CabControlApplication.getInstance().debugEnabled()){
                Log.d("updaterecordedchannel", "updaterecordedchannel : " + recordedChannel + " new : " + _cc.getChannel());
            }
            if (channel > 0) {
                if(channel!=recordedChannel) {
                    recordedChannel = channel;
                }
            }
        }
        catch(Exception e){

        }
    }



    /**
     * Load-record updates are not shown on this screen.
     */
    @Override
    public void on560LoadRecordUpdate(String s) {
    }

    @Override
    public void onLoadRecordUpdate(String s) {
    }


    /**
     * Applies settings results after a delay on a new Timer. Code 100 sets SSID and password after
     * 1 s and shows a reboot notice after 5 s. The country code sets the country after 1 s and
     * shows a notice at once. The channel code sets the channel after 1 s only when connected,
     * otherwise it shows a dialog. SETTINGS_COMMAND_UPDATE_DATA is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("control", "have result " + resultCode);
        }
        Timer t;
        if (resultCode==100){
            t=new Timer();
            UpdateSSIDTask tu = new UpdateSSIDTask();
            tu.ssidText=data.getStringExtra("ssid");
            tu.passText=data.getStringExtra("password");
            if (CabControlApplication.getInstance().debugEnabled()) {
                Log.d("control", "running 100 " + tu.ssidText);
            }
            t.schedule(tu, 1000);
            {
                PropertyUpdateTask tun = new PropertyUpdateTask(getActivity());
                tun.context = getActivity();
                t.schedule(tun, 5000);
            }

        }else if (resultCode==FragmentConstants.SETTINGS_COMMAND_UPDATE_DATA){
            if (CabControlApplication.getInstance().debugEnabled()) {
                Log.d("control", "running 200");
            }
        }else if (resultCode==FragmentConstants.SETTINGS_COMMAND_UPDATE_COUNTRY){
            t=new Timer();
            UpdateCountryTask tu = new UpdateCountryTask();
            tu.country=data.getStringExtra("country");
            if (CabControlApplication.getInstance().debugEnabled()) {
                Log.d("control", "running 300" + tu.country);
            }
            t.schedule(tu, 1000);
            Toast.makeText(getActivity(), "Updating Country", Toast.LENGTH_LONG).show();
        }else if (resultCode==FragmentConstants.SETTINGS_COMMAND_UPDATECHANNEL){
            if (CabControlApplication.getInstance().debugEnabled()){
                Log.d("settingsactivityintent", "settingsactivityintent selected channel : " + data.getStringExtra("channel"));
            }
            t=new Timer();
            String channel=data.getStringExtra("channel");
            // Checks the application's current connection object rather than the _cc field.
            if ((CabControlApplication.getInstance().getCC()!=null)&&(CabControlApplication.getInstance().getCC().isConnected())) {
                UpdateChannelTask tu = new UpdateChannelTask(getActivity(), channel);
                if (CabControlApplication.getInstance().debugEnabled()) {
                    Log.d("control", "running 900" + tu.channel);
                }
                t.schedule(tu, 1000);
            }
            else{
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setMessage("You must be connected to an ERM WIFI to change its channel.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        }
    }
    /**
     * Sends the SSID with the password when one was entered, otherwise the SSID alone. The
     * returned message is only logged.
     */
    public class UpdateSSIDTask extends TimerTask {
        String ssidText;
        String passText;
        @Override
        public void run() {
            if (CabControlApplication.getInstance().debugEnabled()) {
                Log.d("command", "click SSID "+ssidText+" "+passText);
            }
            Messages err;
            if (passText!=null&&!passText.isEmpty()) {
                err=_cc.setSSID(ssidText, passText);
            }else {
                err = _cc.setSSID(ssidText);
            }
            if (CabControlApplication.getInstance().debugEnabled()) {
                Log.d("command", "click SSID err"+err.name());
            }
        }
    }
    /**
     * Finds the Countries constant whose toString equals the chosen text. With no match, nothing
     * is sent.
     */
    public class UpdateCountryTask extends TimerTask {
        String country;
        @Override
        public void run() {
            if (CabControlApplication.getInstance().debugEnabled()) {
                Log.d("command", "click COUNTRY "+country);
            }
            Countries valof=null;
            for (Countries check : Countries.values()) {
                if(check.toString().equals(country)) {
                    valof = check;
                }
            }
            if (valof != null) {
                if (CabControlApplication.getInstance().debugEnabled()) {
                    Log.d("command", "click COUNTRY valof "+valof.toString());
                }
                _cc.setCountry(valof);
            }
        }
    }
    /**
     * Finds the WLANChannels constant whose toString equals the chosen text, sets it, and posts a
     * dialog on the UI thread through the stored activity. With no match, nothing is sent and no
     * dialog appears.
     */
    public class UpdateChannelTask extends TimerTask {
        public Activity context;
        String channel;
        public UpdateChannelTask(Activity context,String chan){ this.context=context;channel=chan;}
        @Override
        public void run() {
            if (CabControlApplication.getInstance().debugEnabled()) {
                Log.d("command", "click CHANNEL "+channel);
            }
            WLANChannels valof=null;
            for (WLANChannels check : WLANChannels.values()) {
                if(check.toString().equals(channel)) {
                    valof = check;
                }
            }
            if (valof != null) {
                if (CabControlApplication.getInstance().debugEnabled()) {
                    Log.d("command", "click CHANNEL valof "+valof.toString());
                }
                _cc.setChannel(valof);
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(getActivity())
                                .create();
                        alertDialog.setMessage("You have successfully changed the WiFi Channel. You must reboot the ERM WIFI module to apply the change.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog.show();                    }
                });
            }
        }
    }
    /**
     * Posts the SSID-change notice to the UI thread, because Toast must be shown there and not on
     * the Timer thread.
     */
    public class PropertyUpdateTask extends TimerTask {
        public Activity context;
        public PropertyUpdateTask(Activity context){ this.context=context;}
        @Override
        public void run() {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context,"You have successfully changed the WiFi SSID and/or passphrase, please reboot the module and then go to this device's system settings" +
                            " to connect to the WiFi hotspot with the new name.", Toast.LENGTH_LONG).show();
                }
            });
        }

    }




    /**
     * Prepares the screen for live data: creates the alarm sound player if stop() released it and
     * fetches _cc again if stop() nulled it. It then registers the listener, connects with
     * auto-reconnect if needed and marks the application as connected. Finally it starts the three
     * timers; each setup method does nothing for a timer that is already running.
     */
    private void start() {
        if (alarmPlayer == null) {
            alarmPlayer = new SoundPoolPlayer(getParentActivity());
        }
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("controlfragment", "controlfragment start()");
        }
        if (_cc==null) {
            if (CabControlApplication.getInstance().debugEnabled()) {
                Log.d("controlfragment", "controlfragment start() _CC was null");
            }
            _cc=CabControlApplication.getInstance().getCC();
        }
        _cc.addCabControlEventListener(this);
        if (!_cc.isConnected()) {
            if (CabControlApplication.getInstance().debugEnabled()) {
                Log.d("controlfragment", "controlfragment start() _CC not connected");
            }
            if (!_cc.getAutoReconnect()) {
                _cc.setAutoReconnect(true);
            }
            _cc.connect();
        }
        appState.stateVariableConnectedState = true;

        // Cleanup and restart the display timers
        hideAllAnnunciators();
        setupAnnunciators();

        setupAlarms();

        setupWatchdog();
    }

    private void stop() {
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("controlfragment", "controlfragment stop()");
        }
        // The player is released on every stop and rebuilt in start(), so the horn is silent while
        // the screen is stopped.
        if (alarmPlayer!=null) {
            alarmPlayer.release();
            alarmPlayer=null;
        }
        // The listener and the connection state are torn down only while a connection exists.
        // _cc is set to null here, and start() fetches it again.
        if (_cc != null && _cc.isConnected()) {
            _cc.removeCabControlEventListener(this);
            _cc = null;
            // clear=true replaces the status text with POWROFF instead of prepending it.
            setCommStatus("POWROFF", true);
            hideAllAnnunciators();
            appState.stateVariableConnectedState = false;
        }
        // The timers stop in either case; start() sets them up again.
        shutdownWatchdog();
        shutdownAnnunciatorTimer();
        shutdownAlarmsTimer();
    }

    private void hideAllAnnunciators() {
        changeAllAnnunciators(false);
    }
    private void showAllAnnunciators() {
        changeAllAnnunciators(true);
    }
    /**
     * Covers the nine label annunciators and the four separator marks, but not the wifi icon or
     * the spacer cells. INVISIBLE keeps each view's layout space, so the readout does not shift.
     */
    public void changeAllAnnunciators(boolean setVis){
        int vis = (setVis? View.VISIBLE : View.INVISIBLE);
        annMotion.setVisibility(vis);
        annId.setVisibility(vis);
        annLoad.setVisibility(vis);
        annNet.setVisibility(vis);
        annGross.setVisibility(vis);
        annTest.setVisibility(vis);
        annCal.setVisibility(vis);
        annlb.setVisibility(vis);
        annkg.setVisibility(vis);
        ann23.setVisibility(vis);
        ann34.setVisibility(vis);
        ann45.setVisibility(vis);
        ann56.setVisibility(vis);
    }

    /**
     * Spreads a 6- or 8-character string over the cells: six characters fill main1..main6 and hide
     * main0 and main7, eight fill main0..main7. For example, NODATA takes the six-cell path and
     * INTERNET the eight-cell path. Other lengths leave the cells unchanged but still update
     * savedMainText, and visibility of main1..main6 is never changed here.
     */
    public void setMainMessage(String strMain) {
        if(strMain.length()==6) {
            main0.setText("");
            main0.setVisibility(View.INVISIBLE);
            main1.setText(strMain.substring(0, 1));
            main2.setText(strMain.substring(1, 2));
            main3.setText(strMain.substring(2, 3));
            main4.setText(strMain.substring(3, 4));
            main5.setText(strMain.substring(4, 5));
            main6.setText(strMain.substring(5, 6));
            main7.setText("");
            main7.setVisibility(View.INVISIBLE);
        }else if(strMain.length()==8) {
            main0.setText(strMain.substring(0, 1));
            main0.setVisibility(View.VISIBLE);
            main1.setText(strMain.substring(1, 2));
            main2.setText(strMain.substring(2, 3));
            main3.setText(strMain.substring(3, 4));
            main4.setText(strMain.substring(4, 5));
            main5.setText(strMain.substring(5, 6));
            main6.setText(strMain.substring(6, 7));
            main7.setText(strMain.substring(7, 8));
            main7.setVisibility(View.VISIBLE);
        }
        savedMainText = strMain;
        // Any real text longer than one character clears the no-data squelch flag at once.
        if (strMain!=null&& strMain.length()>1) {
            appState.stateVariableRotateNoDataSquealch=false;
        }

    }
    /**
     * Hides every cell and records the state so that the watchdog's next tick shows them again.
     */
    public void hideMainText() {
        isMainTextVisible = false;
        main0.setVisibility(View.INVISIBLE);
        main1.setVisibility(View.INVISIBLE);
        main2.setVisibility(View.INVISIBLE);
        main3.setVisibility(View.INVISIBLE);
        main4.setVisibility(View.INVISIBLE);
        main5.setVisibility(View.INVISIBLE);
        main6.setVisibility(View.INVISIBLE);
        main7.setVisibility(View.INVISIBLE);
    }
    /**
     * Restores only the cells used by the saved text's length; for six characters main0 and main7
     * stay hidden. Saved text of any other length reveals nothing, although the flag is still set
     * to visible.
     */
    public void showMainText() {
        isMainTextVisible = true;
        if(savedMainText.length()==6) {
            main1.setVisibility(View.VISIBLE);
            main2.setVisibility(View.VISIBLE);
            main3.setVisibility(View.VISIBLE);
            main4.setVisibility(View.VISIBLE);
            main5.setVisibility(View.VISIBLE);
            main6.setVisibility(View.VISIBLE);
        }else if(savedMainText.length()==8){
            main0.setVisibility(View.VISIBLE);
            main1.setVisibility(View.VISIBLE);
            main2.setVisibility(View.VISIBLE);
            main3.setVisibility(View.VISIBLE);
            main4.setVisibility(View.VISIBLE);
            main5.setVisibility(View.VISIBLE);
            main6.setVisibility(View.VISIBLE);
            main7.setVisibility(View.VISIBLE);
        }
    }

    // Toggles between the positive and negative annunciator states on each timer tick
    private boolean annunciatorState = false;
    /**
     * Latest snapshot from onAnnunciatorUpdate; each flag has a Pos and a Neg variant used on
     * alternate ticks.
     */
    private ScaleAnnunciators annunciators;

    /**
     * Called every 250 ms, it applies the Pos flags on one tick and the Neg flags on the next. An
     * annunciator set in both variants stays lit, and one set in only one blinks: 250 ms on, 250
     * ms off. For example, ID_2_Pos true with ID_2_Neg false shows ID on one tick and hides it on
     * the next. When forced annunciators are on, everything is shown.
     */
    public void displayAnnunciators() {
        if (annunciators != null) {

            //if they are forcing annuns show all annuns
            if (CabControlApplication.getInstance().forcedAnnuns()){
                showAllAnnunciators();
            }else {
                //if annunciatorstate is on show positives if not show negatives
                if (annunciatorState) {
                    annCal.setVisibility(annunciators.CAL_45_Pos ? View.VISIBLE : View.INVISIBLE);
                    annGross.setVisibility(annunciators.GrossDown_6_Pos ? View.VISIBLE : View.INVISIBLE);
                    annId.setVisibility(annunciators.ID_2_Pos ? View.VISIBLE : View.INVISIBLE);
                    annkg.setVisibility(annunciators.kg_5_Pos ? View.VISIBLE : View.INVISIBLE);
                    annlb.setVisibility(annunciators.lb_5_Pos ? View.VISIBLE : View.INVISIBLE);
                    annLoad.setVisibility(annunciators.load_down_4_Pos ? View.VISIBLE : View.INVISIBLE);
                    annMotion.setVisibility(annunciators.motion_up_1_Pos ? View.VISIBLE : View.INVISIBLE);
                    annNet.setVisibility(annunciators.net_down_1_Pos ? View.VISIBLE : View.INVISIBLE);
                    annTest.setVisibility(annunciators.test_2_Pos ? View.VISIBLE : View.INVISIBLE);
                    // The period and the colon share the ann45 cell; when both are set, the colon
                    // is written last and wins.
                    if (annunciators.period_2_Pos) {
                        ann45.setText(".");
                    }
                    if (annunciators.colon_45_Pos) {
                        ann45.setText(":");
                    }
                    ann23.setVisibility(annunciators.colon_23_Pos ? View.VISIBLE : View.INVISIBLE);
                    ann34.setVisibility(annunciators.period_3_Pos ? View.VISIBLE : View.INVISIBLE);
                    ann45.setVisibility(annunciators.period_2_Pos || annunciators.colon_45_Pos ? View.VISIBLE : View.INVISIBLE);
                    ann56.setVisibility(annunciators.period_1_Pos ? View.VISIBLE : View.INVISIBLE);
                } else {
                    annCal.setVisibility(annunciators.CAL_45_Neg ? View.VISIBLE : View.INVISIBLE);
                    annGross.setVisibility(annunciators.GrossDown_6_Neg ? View.VISIBLE : View.INVISIBLE);
                    annId.setVisibility(annunciators.ID_2_Neg ? View.VISIBLE : View.INVISIBLE);
                    annkg.setVisibility(annunciators.kg_5_Neg ? View.VISIBLE : View.INVISIBLE);
                    annlb.setVisibility(annunciators.lb_5_Neg ? View.VISIBLE : View.INVISIBLE);
                    annLoad.setVisibility(annunciators.load_down_4_Neg ? View.VISIBLE : View.INVISIBLE);
                    annMotion.setVisibility(annunciators.motion_up_1_Neg ? View.VISIBLE : View.INVISIBLE);
                    annNet.setVisibility(annunciators.net_down_1_Neg ? View.VISIBLE : View.INVISIBLE);
                    annTest.setVisibility(annunciators.test_2_Neg ? View.VISIBLE : View.INVISIBLE);
                    if (annunciators.period_2_Neg) {
                        ann45.setText(".");
                    }
                    if (annunciators.colon_45_Neg) {
                        ann45.setText(":");
                    }
                    ann23.setVisibility(annunciators.colon_23_Neg ? View.VISIBLE : View.INVISIBLE);
                    ann34.setVisibility(annunciators.period_3_Neg ? View.VISIBLE : View.INVISIBLE);
                    ann45.setVisibility(annunciators.period_2_Neg || annunciators.colon_45_Neg ? View.VISIBLE : View.INVISIBLE);
                    ann56.setVisibility(annunciators.period_1_Neg ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
        // The phase flips even when no snapshot has arrived yet.
        annunciatorState = !annunciatorState;
    }

    private boolean alarmState = false;
    /**
     * Alternates between an on phase, where the lamp is red if Lamp is set and the horn plays if
     * Horn is set, and an off phase with a plain lamp and a silent horn. AlarmsTimerTask sets the
     * pace; at Normal, for example, the lamp turns red for about 300 ms and then plain for about
     * 300 ms.
     */
    public void updateAlarms()
    {
        if (alarms != null)
        {
            if (alarmState)
            {

                if (alarms.Lamp)
                {
                    imgLamp.setImageResource(R.drawable.btn_circle_red);
                }
                else
                {
                    imgLamp.setImageResource(R.drawable.btn_circle);
                }
                if (alarms.Horn)
                {
                    if (alarmPlayer!=null){
                        alarmPlayer.playAlarm();
                    }
                } else
                {
                    if (alarmPlayer!=null){
                        alarmPlayer.stopAlarm();
                    }
                }
            }
            else
            {

                imgLamp.setImageResource(R.drawable.btn_circle);
                if (alarmPlayer!=null){
                    alarmPlayer.stopAlarm();
                }
            }
        }

        alarmState = !alarmState;

        // Handle Constant oscillation, that is, keeping alarms on all of the time
        if (alarms.Oscillation == ScaleAlarms.Rate.Continuous )
        {
            alarmState = true;
        }
    }
    /**
     * Binds every view the fragment uses and applies three bundled fonts: one to the annunciator
     * labels, one to the eight character cells, and one to the separators and spacers.
     */
    private void setupViewItems(View v){
        main0 = (TextView) v.findViewById(R.id.main0);
        main1 = (TextView) v.findViewById(R.id.main1);
        main2 = (TextView) v.findViewById(R.id.main2);
        main3 = (TextView) v.findViewById(R.id.main3);
        main4 = (TextView) v.findViewById(R.id.main4);
        main5 = (TextView) v.findViewById(R.id.main5);
        main6 = (TextView) v.findViewById(R.id.main6);
        main7 = (TextView) v.findViewById(R.id.main7);
        ann23 = (TextView) v.findViewById(R.id.annun23);
        ann34 = (TextView) v.findViewById(R.id.annun34);
        ann45 = (TextView) v.findViewById(R.id.annun45);
        ann56 = (TextView) v.findViewById(R.id.annun56);
        space01=(TextView) v.findViewById(R.id.space01);
        space12=(TextView) v.findViewById(R.id.space12);
        space6=(TextView) v.findViewById(R.id.space6);
        annMotion = (TextView) v.findViewById(R.id.ANMOTION);
        annId = (TextView) v.findViewById(R.id.ANID);
        annLoad = (TextView) v.findViewById(R.id.ANLOAD);
        annNet = (TextView) v.findViewById(R.id.ANNET);
        annGross = (TextView) v.findViewById(R.id.ANGROSS);
        annTest = (TextView) v.findViewById(R.id.ANTEST);
        annCal = (TextView) v.findViewById(R.id.ANCAL);
        annlb = (TextView) v.findViewById(R.id.ANlb);
        annkg = (TextView) v.findViewById(R.id.ANkg);
        annWifi=(ImageView)v.findViewById(R.id.ANWIFI);
        commStatus = (TextView) v.findViewById(R.id.COMMSTATUS);
        annMotion.setTypeface(openSansBold());
        annCal.setTypeface(openSansBold());
        annGross.setTypeface(openSansBold());
        annId.setTypeface(openSansBold());
        annkg.setTypeface(openSansBold());
        annlb.setTypeface(openSansBold());
        annLoad.setTypeface(openSansBold());
        annNet.setTypeface(openSansBold());
        annTest.setTypeface(openSansBold());
        main0.setTypeface(consolas());
        main1.setTypeface(consolas());
        main2.setTypeface(consolas());
        main3.setTypeface(consolas());
        main4.setTypeface(consolas());
        main5.setTypeface(consolas());
        main6.setTypeface(consolas());
        main7.setTypeface(consolas());
        ann23.setTypeface(robotoReg());
        ann34.setTypeface(robotoReg());
        ann45.setTypeface(robotoReg());
        ann56.setTypeface(robotoReg());
        space01.setTypeface(robotoReg());
        space12.setTypeface(robotoReg());
        space6.setTypeface(robotoReg());

        this.mainbtn1=(ImageButton) v.findViewById(R.id.ibZero);
        this.mainbtn2=(ImageButton) v.findViewById(R.id.ibNetGross);
        this.mainbtn3=(ImageButton) v.findViewById(R.id.ibTare);
        this.mainbtn4=(ImageButton) v.findViewById(R.id.ibPause);
        this.mainbtn5=(ImageButton) v.findViewById(R.id.ibPrint);
        this.mainbtn6=(ImageButton) v.findViewById(R.id.ibEnter);

    }

    /**
     * Each call loads the font asset again, so setupViewItems creates a new Typeface for every
     * view it styles.
     */
    private Typeface consolas() {
        return Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Consolas.ttf");
    }

    private Typeface openSansBold() {
        return Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/OpenSans-Bold.ttf");
    }

    private Typeface robotoReg() {
        return Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Regular.ttf");
    }

    /**
     * Prepends the new status to the existing text instead of replacing it.
     */
    public void setCommStatus(String val) {
        setCommStatus(val, false);
    }

    /**
     * Runs on the UI thread and changes the text only in debug mode. Without clear, the new value
     * is prepended and the result cut to 40 characters: ZERO after ZWAIT gives "ZERO ZWAIT", and
     * the oldest entries drop off the end once the text grows past 40. With clear, the text is
     * replaced outright.
     */
    public void setCommStatus(final String val, final boolean clear) {

        // A timer task may call this after the fragment has left its activity.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (SettingsManager.getInstance().isDebugMode(preferences)) {
                    String logMsg = val + " " + commStatus.getText();
                    int idx = logMsg.length() > 40 ? 40 : logMsg.length();
                    String outMsg = logMsg.substring(0, idx);
                    if (clear) {
                        commStatus.setText(val);
                    } else {
                        commStatus.setText(outMsg);
                    }
                }
            }
        });
    }

    /**
     * A version set here is kept by the next settings click unless the connection reports a
     * different non-empty version.
     */
    public void setVersion(String version) {
        this.recordedVersion=version;
        Log.d("dataup", "version "+version);
    }

    /**
     * Posts an annunciator refresh to the UI handler.
     */
    public class AnnunciatorsTimerTask extends TimerTask {
        @Override
        public void run() {
            // The message number is ignored; handler simply redraws on its own thread.
            handler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Ticks every 100 ms and posts an alarm redraw only when enough time has passed since the last
     * post. The periods are Slowest 600, Slow 500, Normal 300, Fast 200 and Fastest 100 ms;
     * Continuous posts on every tick. Because the tick is 100 ms, gaps land on roughly whole
     * ticks. The clock starts when the task is built, so the first post waits one full period, and
     * nothing is posted before the first alarm snapshot.
     */
    public class AlarmsTimerTask extends TimerTask {
        long prevMS = System.currentTimeMillis();
        public AlarmsTimerTask() {
        }

        @Override
        public void run() {
            if(alarms!=null)
            {
                switch (alarms.Oscillation)
                {
                    case Slowest:
                        if ((System.currentTimeMillis() - prevMS) >= 600)
                        {
                            prevMS = System.currentTimeMillis();
                            handleAlarm.obtainMessage(1).sendToTarget();
                        }
                        break;
                    case Slow:
                        if ((System.currentTimeMillis() - prevMS) >= 500)
                        {
                            prevMS = System.currentTimeMillis();
                            handleAlarm.obtainMessage(1).sendToTarget();
                        }
                        break;
                    case Normal:
                        if ((System.currentTimeMillis() - prevMS) >= 300)
                        {
                            prevMS = System.currentTimeMillis();
                            handleAlarm.obtainMessage(1).sendToTarget();
                        }
                        break;
                    case Fast:
                        if ((System.currentTimeMillis() - prevMS) >= 200)
                        {
                            prevMS = System.currentTimeMillis();
                            handleAlarm.obtainMessage(1).sendToTarget();
                        }
                        break;
                    case Fastest:
                        if ((System.currentTimeMillis() - prevMS) >= 100)
                        {
                            prevMS = System.currentTimeMillis();
                            handleAlarm.obtainMessage(1).sendToTarget();
                        }
                        break;
                    case Continuous:
                        prevMS = System.currentTimeMillis();
                        handleAlarm.obtainMessage(1).sendToTarget();
                        break;
                }
            }

        }
    }


    /**
     * Synchronized like shutdownAnnunciatorTimer, so a listener callback and the watchdog thread
     * cannot interleave creating and cancelling the timer. The first redraw runs at once and then
     * every 250 ms.
     */
    public synchronized void setupAnnunciators() {
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("disp annun", "disp annun setup annun");
        }
        if (timerAnnunciators == null) {
            timerAnnunciators = new Timer(); // refresh the annunciators every 250ms,
            // alternating positive and negative states
            timerAnnunciators.schedule(new AnnunciatorsTimerTask(), 0, 250);
        }
    }

    /**
     * The alarm tick runs at once and then every 100 ms; AlarmsTimerTask thins it to the current
     * rate.
     */
    public void setupAlarms() {
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("disp alarm", "disp alarm setup alarm");
        }
        if (timerAlarms == null) {
            timerAlarms = new Timer();
            timerAlarms.schedule(new AlarmsTimerTask(), 0, 100);
        }
    }

    /**
     * Cancelling discards pending ticks; setting the field to null lets setupAnnunciators create a
     * fresh timer later.
     */
    public synchronized void shutdownAnnunciatorTimer()
    {
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("disp annun", "disp annun shutdown annun");
        }
        if (timerAnnunciators != null) {
            timerAnnunciators.cancel();
            timerAnnunciators = null;
        }
    }

    /**
     * After this, no new alarm redraws are posted until setupAlarms runs again.
     */
    public void shutdownAlarmsTimer()
    {
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("disp alarm", "disp alarm shutdown alarm");
        }
        if (timerAlarms != null) {
            timerAlarms.cancel();
            timerAlarms = null;
        }
    }
    /**
     * Resets tsLongLast so the first timeout counts from now and not from an old update. It also
     * captures the activity used for UI posts. Fixed-rate ticks begin after one full period of
     * TIMING_WATCHDOG_PERIODIC_MS.
     */
    public void setupWatchdog(){
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("watchdogtimer", "watchdogtimer setup");
        }
        if (timerWatchDog==null){
            timerWatchDog=new Timer();
            tsLongLast=System.currentTimeMillis();
            watchdogFlash=false;
            watchdogActivity=getActivity();
            timerWatchDog.scheduleAtFixedRate(new WatchDogTimerTask(), Constants.TIMING_WATCHDOG_PERIODIC_MS, Constants.TIMING_WATCHDOG_PERIODIC_MS);
        }
    }
    /**
     * Called from onPause and from stop(); once the field is null, the next setupWatchdog can
     * start a new timer.
     */
    public void shutdownWatchdog(){
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("watchdogtimer", "watchdogtimer shutdown");
        }
        if (timerWatchDog!=null){
            if (CabControlApplication.getInstance().debugEnabled()) {
                Log.d("watchdogtimer", "watchdogtimer shutdown initiated");
            }
            timerWatchDog.cancel();
            timerWatchDog=null;
        }
    }

    /**
     * Called on every six-character update; pushing tsLongLast forward ends the stale state on the
     * next tick.
     */
    public void resetWatchdog(){
        tsLongLast=System.currentTimeMillis();
        if (CabControlApplication.getInstance().debugEnabled()) {
            Log.d("watchdogtimer", "watchdogtimer reset");
        }
    }
    /**
     * Each tick decides whether data is stale. If it is, the tick stops the annunciator timer,
     * picks a flash mode and text, and posts a blink to the UI thread. If it is fresh, the tick
     * clears the mode and makes sure the text is visible. The random _id tells apart log lines
     * from different task instances.
     */
    public class WatchDogTimerTask extends TimerTask{
        int _id;
        public WatchDogTimerTask(){
            _id=new Random().nextInt();
        }
        @Override
        public void run() {
            try {
                    // The Timer thread and the UI runnables both work on the flash state, so this
                    // flag keeps a tick from starting while the previous tick is still inside this
                    // block. It is set back to true at the end of the try body, or in the catch.
                    if (watchdogNotInProcess) {
                        watchdogNotInProcess=false;
                        // Example: with a timeout T and the last update T+1 ms ago, the data
                        // counts as stale; exactly T ago does not, since the test is strictly
                        // greater.
                        if ((System.currentTimeMillis() - tsLongLast) > Constants.TIMING_WATCHDOG_TIMEOUT_MS) {
                            if (CabControlApplication.getInstance().debugEnabled()) {
                                Log.d("watchdogtimer", "watchdogtimer " + _id + " timeout");
                            }

                            // Annunciators stop updating while data is stale; the next
                            // onAnnunciatorUpdate restarts the timer.
                            shutdownAnnunciatorTimer();
                            boolean w3online = CabControlApplication.getInstance().isOnline();
                            //Monitor the CC object
                            if (_cc != null) {
                                //not connected to the scale but online: show the internet message
                                if (!_cc.isConnected() && w3online) {
                                    flashMode = flashModes.Internet;
                                }
                                //not connected to the scale and not online: the data has timed out
                                if (!_cc.isConnected() && !w3online) {
                                    flashMode = flashModes.NoData;
                                }
                                // Connected but silent gives None, so nothing flashes and the last
                                // reading stays on screen.
                                if (_cc.isConnected()) {
                                    flashMode = flashModes.None;
                                }
                            }
                            if (CabControlApplication.getInstance().debugEnabled()) {
                                Log.d("watchdogtimer", "watchdogtimer " + _id + " timeout cc : " + _cc.isConnected());
                                Log.d("watchdogtimer", "watchdogtimer " + _id + " timeout w3 : " + w3online);
                                Log.d("watchdogtimer", "watchdogtimer " + _id + " timeout st : " + flashMode.toString());
                            }
                            // In the PreviousData phase the last reading blinks; after three
                            // reveals the phase swaps and NODATA or INTERNET blinks instead.
                            if (flashMode == flashModes.NoData) {
                                if (flashModeState == flashModesStates.AlternateData) {
                                    flashMsgForMain = "NODATA";
                                } else if (flashModeState == flashModesStates.PreviousData) {
                                    flashMsgForMain = lastMainSix;
                                }
                            } else if (flashMode == flashModes.Internet) {
                                if (flashModeState == flashModesStates.AlternateData) {
                                    flashMsgForMain = "INTERNET";
                                } else if (flashModeState == flashModesStates.PreviousData) {
                                    flashMsgForMain = lastMainSix;
                                }
                            }
                            if (CabControlApplication.getInstance().debugEnabled()) {
                                Log.d("watchdogtimer", "watchdogtimer " + _id + " timeout st : " + flashMode.toString());
                            }
                            // The runnable runs later on the UI thread and reads flashMsgForMain
                            // and flashModeCount there. The count check below therefore sees
                            // increments made by runnables posted on earlier ticks.
                            if (flashMode != flashModes.None) {
                                watchdogActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        hideAllAnnunciators();
                                        setMainMessage(flashMsgForMain);
                                        // Each stale tick flips visibility. A full cycle is hide,
                                        // then show, and each show counts, so one phase lasts
                                        // about six ticks.
                                        if (isMainTextVisible) {
                                            hideMainText();
                                            if (CabControlApplication.getInstance().debugEnabled()) {
                                                Log.d("watchdogtimer", "watchdogtimer " + _id + " timeout chgto : invisible");
                                            }
                                        } else {
                                            showMainText();
                                            if (CabControlApplication.getInstance().debugEnabled()) {
                                                Log.d("watchdogtimer", "watchdogtimer " + _id + " timeout chgto : visible");
                                            }
                                            flashModeCount++;
                                        }
                                        // The wifi icon follows the connection state on every
                                        // tick, stale or fresh.
                                        if ((_cc == null) || !_cc.isConnected()) {
                                            annWifi.setImageResource(R.drawable.ann_wifi_off);
                                        } else {
                                            annWifi.setImageResource(R.drawable.annwifi);
                                        }

                                    }
                                });
                            }
                            // Three reveals end a phase: the count resets and the texts swap.
                            if (flashModeCount >= 3) {
                                flashModeCount = 0;
                                if (flashModeState == flashModesStates.AlternateData) {
                                    flashModeState = flashModesStates.PreviousData;
                                } else if (flashModeState == flashModesStates.PreviousData) {
                                    flashModeState = flashModesStates.AlternateData;
                                }
                                // An empty lastMainSix means no reading has arrived yet, so only
                                // the status message blinks.
                                if (lastMainSix.isEmpty()){
                                    flashModeState = flashModesStates.AlternateData;
                                }
                            }
                        } else {
                            if (CabControlApplication.getInstance().debugEnabled()) {
                                Log.d("watchdogtimer", "watchdogtimer " + _id + " no timeout");
                            }
                            // Clearing the mode makes the next stale tick decide it again from the
                            // connection and online state.
                            if (flashMode != flashModes.None) {
                                flashMode = flashModes.None;
                            }
                            // A fresh tick shows the text again if flashing left it hidden; the
                            // new reading has already been drawn by onSixCharUpdate.
                            watchdogActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isMainTextVisible == false) {
                                        showMainText();
                                    }
                                    if ((_cc == null) || !_cc.isConnected()) {
                                        annWifi.setImageResource(R.drawable.ann_wifi_off);
                                    } else {
                                        annWifi.setImageResource(R.drawable.annwifi);
                                    }
                                }
                            });
                        }
                        watchdogNotInProcess=true;
                } else {
                        if(CabControlApplication.getInstance().debugEnabled()){
                            Log.d("watchdogtimer", "watchdogtimer " + _id + " task skipped already in process");
                        }
                    }
            } catch (Exception e) {
                // Resets the guard so that a tick which threw does not block every later tick.
                watchdogNotInProcess=true;
                if (CabControlApplication.getInstance().debugEnabled()) {
                    Log.d("watchdogtimer", "watchdogtimer " + _id + " exception : " + e.getMessage());
                }
            }
        }
    }
    /**
     * Returns the same activity as getActivity, which is null while the fragment is detached.
     */
    public Activity getParentActivity() {
        return getActivity();
    }


}
