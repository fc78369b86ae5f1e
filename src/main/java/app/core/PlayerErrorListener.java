/*
 * On a player error, posts a kind 1 PlayerCheckRunnable to VoicePlayer.mainHandler, which advances
 * only if this player is still current.
 */
package app.core;

import android.media.MediaPlayer;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
	public final MediaPlayer player;

	public PlayerErrorListener(MediaPlayer p) { this.player = p; }

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		VoicePlayer.mainHandler.post(new PlayerCheckRunnable(this.player, 1));
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		return true;
	}
}
