/*
 * Plays a short beep from a raw resource and vibrates. The MediaPlayer is built lazily on the
 * first playBeepSoundAndVibrate call, and only while the ringer is in normal mode. Error callbacks
 * and close release it, and synchronized methods guard the shared player field.
 */
package com.talsavel.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.nordeto.dvrclient.R;

import java.io.Closeable;
import java.io.IOException;

final class BeepManager implements MediaPlayer.OnErrorListener, Closeable {

    /**
     * Player volume on a 0 to 1 scale, applied to both channels.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Milliseconds, passed to Vibrator.vibrate.
     */
    private static final long VIBRATE_DURATION = 200L;

    private final Context context;
    private MediaPlayer mediaPlayer;
    private boolean vibrate;

    BeepManager(Context context) {
        this.context = context;
        this.mediaPlayer = null;
        this.vibrate = true;
    }

    private synchronized void prepare() {
        // A player that already exists is reused. While the ringer is silent or on vibrate, no
        // player is made and only vibration happens.
        if (canBeep(context) && (mediaPlayer == null)) {
            if (context instanceof Activity) {
                ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer = buildMediaPlayer(context);
        }
    }

    synchronized void playBeepSoundAndVibrate() {
        prepare();
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_DURATION);
            }
        }
    }

    private static boolean canBeep(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager is treated as leave to beep.
        return audioManager == null || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    private MediaPlayer buildMediaPlayer(Context context) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor beep = context.getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(beep.getFileDescriptor(), beep.getStartOffset(), beep.getLength());
            } finally {
                beep.close();
            }
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (IOException e) {
            // On a read or prepare failure the half-built player is released and null is returned,
            // so the beep is skipped and the next call tries again.
            mediaPlayer.release();
            return null;
        }
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // media server died, so just release the player
            close();
        } else {
            // possibly media player error, so release and recreate
            close();
            // Rebuilds the player at once, unless the ringer mode now forbids beeping.
            prepare();
        }
        // Returning true marks the error handled, so the completion listener is not called.
        return true;
    }

    @Override
    public synchronized void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
