/*
 * Keeps the app-wide CabControl object and two java.util.Timer threads. The object is set up from
 * the saved server IP and port. onlineTimer runs OnlineCheck, which requests the saved check URL
 * and stores the result in isOnline. taskTimer runs stopComLibTask, which setComStandBy arms to
 * disconnect cc and stop polling 3000 ms later. cancelComStandBy undoes that and restarts polling;
 * it shares a lock with appInBackGroundStop, so whichever runs first decides whether cc
 * disconnects. Cancelled timers and tasks are set to null because they can't be scheduled again,
 * and the setup methods make new ones when they find null.
 */
package com.zaltavan.cabcontrol;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zaltavan.cabcontrol.constants.Constants;
import com.zaltavan.cabcontrol.manager.SettingsManager;
import com.zaltavan.wifi.CabControl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CabControlApplication extends Application {

    private Timer taskTimer;
    private Timer onlineTimer;
    private stopComLibTask stopComTask;
    private OnlineCheck onlineCheckTask;

    private CabControl cc;

    public boolean stateVariableConnectedState = false;
    public boolean stateVariableRotateNoDataSquealch = false;

    /**
     * Written on onlineTimer's thread by checkIsOnline and read through isOnline(). It stays false
     * until a check gets HTTP 200, which is at the earliest 1000 ms after onCreate.
     */
    private boolean isOnline = false;
    private boolean enableLibDebug = false;
    /**
     * Gates every Log.d call here and in SoundPoolPlayer through debugEnabled().
     */
    private boolean enableAppDebug = false;
    //set this to true to force all the annunciators
    private boolean forceAllAnnuns = false;

    public boolean debugEnabled()
    {
        return enableAppDebug;
    }

    public boolean forcedAnnuns()
    {
        return forceAllAnnuns;
    }

	
	public void onCreate()	{
		super.onCreate();
        taskTimer = new Timer();
        cc = new CabControl();
        cc.setDebug(enableLibDebug);
        // The same settings feed the lazy rebuild in getCC().
        SharedPreferences settings = getSharedPreferences(Constants.PREFERENCE_NAME, MODE_PRIVATE);
        cc.setIPAddress(SettingsManager.getInstance().getIp(settings));
        cc.setPortNumber(SettingsManager.getInstance().getPort(settings));
		// Set only here, so getInstance() returns null until this onCreate has run.
		sInstance = this;

        setupOnlineCheck();

    }

    private static  CabControlApplication sInstance;
    public static CabControlApplication getInstance()
    {
        return sInstance;
    }

    public CabControl getCC() {
        if (cc == null)
        {
            cc = new CabControl();
            cc.setDebug(enableLibDebug);
            SharedPreferences settings = getSharedPreferences(Constants.PREFERENCE_NAME, MODE_PRIVATE);
            cc.setIPAddress(SettingsManager.getInstance().getIp(settings));
            cc.setPortNumber(SettingsManager.getInstance().getPort(settings));
        }
        return cc;
    }
	//app in background place lib to sleep...
    //starting a timer to close the socket connection if in background for more than 3 seconds
    public void setComStandBy()
    {
        if (debugEnabled())
            Log.d("timerTask", "timerTask - setComStandBy");
        // start turns true only when a new timer or task was made. Repeat calls while a disconnect
        // is pending neither schedule twice nor push back the 3000 ms deadline.
        boolean start=false;
        if (taskTimer==null) {
            taskTimer=new Timer();
            start=true;
        }
        if (stopComTask == null) {
            stopComTask = new stopComLibTask();
            start = true;
        }
        if (debugEnabled())
            Log.d("timerTask","timerTask - stopComTask scheduled time :" +stopComTask.scheduledExecutionTime());
        if (debugEnabled())
            Log.d("timerTask","timerTask - current date : " +new Date().getTime());
        // Example: if the app goes to the background at t = 0, cc disconnects at t = 3000 ms
        // unless cancelComStandBy runs before then.
        if (start)
            taskTimer.schedule(stopComTask, 3000);
    }

    public synchronized void cancelComStandBy()
    {
        if (debugEnabled())
            Log.d("timerTask","timerTask - cancelComStandBy");
        // Cancel both, then null them below so that setComStandBy builds fresh ones; purge drops
        // cancelled tasks from the timer queue.
        if (stopComTask!=null) stopComTask.cancel();
        if (taskTimer!=null) {
            taskTimer.cancel();
            taskTimer.purge();
        }
        stopComTask=null;
        taskTimer=null;
        // Restarts the polling that appInBackGroundStop stops. If polling is still running, both
        // fields are non-null and nothing new is scheduled.
        setupOnlineCheck();
    }

    private synchronized void appInBackGroundStop()
    {
        if (debugEnabled())
            Log.d("timerTask","timerTask - appInBackGroundStop");
        // cancelComStandBy ran after this task had started: the app is in front again.
        if (stopComTask == null)
            return;
        // Polling stops along with the connection and resumes only through cancelComStandBy.
        cc.disconnect();
        cancelOnlineCheck();
    }

    private void setupOnlineCheck()
    {
        boolean start=false;
        if (onlineTimer==null) {
            onlineTimer = new Timer();
            start=true;
        }
        if (onlineCheckTask == null) {
            onlineCheckTask = new OnlineCheck();
            start = true;
        }
        if (start)
            onlineTimer.schedule(onlineCheckTask, 1000, 5 * 1000);
    }

    private void cancelOnlineCheck()
    {
        if (debugEnabled())
            Log.d("timerTask","timerTask - cancelOnlineCheck");
        if (onlineCheckTask!=null) onlineCheckTask.cancel();
        if (onlineTimer!=null) {
            onlineTimer.cancel();
            onlineTimer.purge();
        }
        onlineCheckTask=null;
        onlineTimer=null;
    }

    public boolean isOnline() {
        return isOnline;
    }

    /**
     * The argument is not read. This queues one extra check 100 ms later while polling is active,
     * and the new value shows up afterwards in isOnline().
     */
    public void isOnline(boolean online) {
        if (onlineTimer!=null)
            onlineTimer.schedule(new OnlineCheck(), 100);
    }

    private void checkIsOnline()
    {
        if (debugEnabled())
            Log.d("applicationtimer","applicationtimer - checkisonline method");
        ConnectivityManager connectivityService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityService.getActiveNetworkInfo();
        // With no connected network the check is skipped and isOnline keeps its last value.
        if ((activeNetwork != null) && (activeNetwork.isConnected())) {
            try {
                HttpURLConnection urlc = (HttpURLConnection) (new URL(SettingsManager.getInstance().getOnlineCheckUrl(
                        getSharedPreferences(Constants.PREFERENCE_NAME, MODE_PRIVATE))).openConnection());
                // Waits up to 1000 ms for the connection. Only HTTP 200 counts as online, so for
                // example a 404 gives false.
                urlc.setConnectTimeout(1000);
                urlc.connect();
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    isOnline = true;
                } else {
                    isOnline = false;
                }
                urlc.disconnect();

            } catch (MalformedURLException e1) {
                isOnline = false;
            } catch (IOException e) {
                isOnline = false;
            }

        }
    }


    class stopComLibTask extends TimerTask {
        public void run() {
            if (debugEnabled())
                Log.d("timerTask","timerTask - schedule stopComLibTask run");
            appInBackGroundStop();
        }
    }

    /**
     * Runs on onlineTimer's thread, so the HTTP request stays off the main thread.
     */
    class OnlineCheck extends TimerTask {
        public void run() {
            checkIsOnline();
        }
    }

}
