/*
 * Applies a mute or unmute to the shared VoicePlayer state on the thread that runs it, recording
 * the new value in VoicePlayer.paused first.
 */
package app.core;

import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

/**
 * Muting releases the player, stops speech and drops pending callbacks tagged with VoicePlayer.callbackToken.
 */
public final class StopSpeechRunnable implements Runnable {
    public final boolean muted;

    public StopSpeechRunnable(boolean muted) { this.muted = muted; }

    @Override
    public final void run() {
        boolean muted = this.muted;
        VoicePlayer.paused = muted;
        if (muted) {
            MediaPlayer p = VoicePlayer.player;
            // Release errors are swallowed so the player reference is still cleared and speech
            // still stopped.
            if (p != null) { try { p.release(); } catch (Exception ignored) {} }
            VoicePlayer.player = null;
            TextToSpeech t = VoicePlayer.tts;
            if (t != null) t.stop();
            VoicePlayer.playing = false;
            VoicePlayer.mainHandler.removeCallbacksAndMessages(VoicePlayer.callbackToken);
        } else {
            // Unmuting calls playNext only when nothing is playing, so it is not called over an
            // active item.
            if (!VoicePlayer.playing) VoicePlayer.playNext();
        }
    }
}
