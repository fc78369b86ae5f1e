/*
 * Moves handling of TextToSpeech initialization onto VoicePlayer.mainHandler by posting a
 * TtsSetupRunnable carrying the status.
 */
package app.core;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
	@Override
	public final void onInit(int status) {
		VoicePlayer.mainHandler.post(new TtsSetupRunnable(status));
	}
}
