/*
 * Wraps AudioManager for the music stream that speech uses. saveSoundLevel stores the current
 * level in Global, setMaxSoundLevel raises it to the stream maximum, and setBeforeSoundLevel puts
 * the stored level back, so the save has to happen before the raise.
 */
package com.sydetro.root.nearsmsreader;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class Sound {
    private final MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private float actualVolume, maxVolume;

    public AudioManager getAudioManager() {
        return audioManager;
    }

    public float getMaxVolume() {
        return maxVolume;
    }

    public float getActualVolume() {
        return actualVolume;
    }

    public Sound(Context context) {
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.actualVolume= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d("soundToggle", actualVolume +" "+ maxVolume);
        mediaPlayer = new MediaPlayer();
    }



    public void setMaxSoundLevel(){
        // The flag stops the volume change from playing its feedback sound; the float maximum is
        // cast to int.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void saveSoundLevel() {
        Global.maxVolume=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Global.actualVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setBeforeSoundLevel() {

        // This reads Global.actualVolume, not the actualVolume field set in the constructor, so it
        // restores whatever saveSoundLevel last stored.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int) Global.actualVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }
}
