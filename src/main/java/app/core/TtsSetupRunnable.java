package app.core;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

public final class TtsSetupRunnable implements Runnable {
	public final int status;

	public TtsSetupRunnable(int status) { this.status = status; }

	@Override
	public final void run() {
		// Does nothing if tts was cleared before init finished.
		TextToSpeech t = VoicePlayer.tts;
		if (t != null) {
			// Ready only on SUCCESS and when setLanguage is not negative, i.e. not missing or
			// unsupported.
			VoicePlayer.ttsReady = this.status == TextToSpeech.SUCCESS && t.setLanguage(new Locale("ru", "RU")) >= 0;
			t.setAudioAttributes(VoicePlayer.attributes);
			t.setOnUtteranceProgressListener(new UtteranceListener());
		}
	}
}
