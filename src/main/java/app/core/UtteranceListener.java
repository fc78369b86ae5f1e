/*
 * Reacts to TextToSpeech progress by posting a SpeakRunnable to VoicePlayer.mainHandler:
 * completion posts action 3, an error posts action 4, and start does nothing.
 */
package app.core;

import android.speech.tts.UtteranceProgressListener;

public final class UtteranceListener extends UtteranceProgressListener {
	@Override
	public final void onDone(String utteranceId) {
		VoicePlayer.mainHandler.post(new SpeakRunnable(3));
	}

	@Override
	public final void onError(String utteranceId) {
		VoicePlayer.mainHandler.post(new SpeakRunnable(4));
	}

	@Override
	public final void onStart(String utteranceId) {}
}
