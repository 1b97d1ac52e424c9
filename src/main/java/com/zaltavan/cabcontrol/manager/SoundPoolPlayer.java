/*
 * Plays one looping alarm sound through a SoundPool. playAlarm starts the loop and saves its
 * stream id, and stopAlarm stops that stream. isPlaying keeps repeat calls from starting or
 * stopping twice. Exceptions in either method are caught and logged only when app debug is on.
 */
package com.zaltavan.cabcontrol.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.zaltavan.cabcontrol.CabControlApplication;
import com.zaltavan.cabcontrol.R;

import java.util.HashMap;

public class SoundPoolPlayer {

    private SoundPool mShortPlayer= null;
    private HashMap mSounds = new HashMap();
    private boolean isPlaying = false;
    private int resPlayID = -1;


    public SoundPoolPlayer(Context pContext)
    {
        // setup Soundpool
        this.mShortPlayer = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

        // Maps the raw resource id to the sound id that load returns. load works asynchronously,
        // so the sound may not be ready right after construction.
        mSounds.put(R.raw.alarm_5000, this.mShortPlayer.load(pContext, R.raw.alarm_5000, 1));
    }

    public void playAlarm() {
        if (CabControlApplication.getInstance().debugEnabled())
            Log.d("soundpool","soundpool playAlarm isplaying " + isPlaying);
        try {
            if (!isPlaying) {
                int idToPlay = (Integer) mSounds.get(R.raw.alarm_5000);
                // Loop -1 repeats until stopped; 0.99 volume on both channels, priority 0, normal
                // rate 1.
                resPlayID = mShortPlayer.play(idToPlay, 0.99f, 0.99f, 0, -1, 1f);
                isPlaying = true;
            }
        } catch (Exception e) {
            if (CabControlApplication.getInstance().debugEnabled())
                Log.d("soundpool", "soundpool playAlarm exception : " + e.getMessage());
        }
    }


    public void stopAlarm() {
        if (CabControlApplication.getInstance().debugEnabled())
            Log.d("soundpool","soundpool stopAlarm isplaying " + isPlaying);
        try {
            if (isPlaying) {
                mShortPlayer.stop(resPlayID);
                isPlaying = false;
            }
        } catch (Exception e) {
            if (CabControlApplication.getInstance().debugEnabled())
                Log.d("soundpool", "soundpool stopAlarm exception : " + e.getMessage());
        }
    }


    /**
     * Call this last. Afterwards the player is null, so later play or stop attempts end in their
     * catch blocks.
     */
    public void release() {
        if (mShortPlayer != null) {
            this.mShortPlayer.release();
            this.mShortPlayer = null;
        }
    }
}
