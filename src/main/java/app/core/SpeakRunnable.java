/*
 * A step posted to VoicePlayer.mainHandler that advances playback.
 */
package app.core;

public final class SpeakRunnable implements Runnable {
	public final int action;

	public SpeakRunnable(int action) { this.action = action; }

	@Override
	public final void run() {
		switch (action) {
			case 0: {
				VoicePlayer.playNext();
				return;
			}
			case 1: {
				VoicePlayer.playNext();
				return;
			}
			case 2: {
				VoicePlayer.playNext();
				return;
			}
			case 3: {
				// Action values outside 0 to 2, such as those UtteranceListener posts, advance
				// only while VoicePlayer.playing is true, so a speech event arriving after
				// StopSpeechRunnable cleared it does nothing.
				if (VoicePlayer.playing) {
					VoicePlayer.playNext();
				}
				return;
			}
			default: {
				if (VoicePlayer.playing) {
					VoicePlayer.playNext();
				}
				return;
			}
		}
	}
}
