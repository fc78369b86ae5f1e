/*
 * Posted from the MediaPlayer listeners; on the thread that runs it, it advances VoicePlayer to
 * the next item only if VoicePlayer.player is still the player captured here.
 */
package app.core;

import android.media.MediaPlayer;

public final class PlayerCheckRunnable implements Runnable {
	public final int kind;
	public final MediaPlayer player;

	public PlayerCheckRunnable(MediaPlayer p, int kind) {
		this.kind = kind;
		this.player = p;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				// The reference check makes a late event from a replaced or cleared player do
				// nothing.
				if (VoicePlayer.player == player) {
					VoicePlayer.playNext();
				}
				return;
			default:
				if (VoicePlayer.player == player) {
					VoicePlayer.playNext();
				}
				return;
		}
	}
}
