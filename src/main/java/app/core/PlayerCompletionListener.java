/*
 * When the captured player finishes, posts a kind 0 PlayerCheckRunnable to
 * VoicePlayer.mainHandler, so the advance happens there and only for the current player.
 */
package app.core;

import android.media.MediaPlayer;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
	public final MediaPlayer player;

	public PlayerCompletionListener(MediaPlayer p) { this.player = p; }

	@Override
	public final void onCompletion(MediaPlayer mp) {
		VoicePlayer.mainHandler.post(new PlayerCheckRunnable(this.player, 0));
	}
}
