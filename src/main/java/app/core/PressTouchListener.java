package app.core;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class PressTouchListener implements View.OnTouchListener {
    public final OverlayController host;

    public PressTouchListener(OverlayController host) {
        this.host = host;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN (0) starts recording. ACTION_UP (1) stops it with false, and ACTION_CANCEL
        // (3) stops it with true. Moves and other actions do nothing.
        switch (event.getActionMasked()) {
            case 0:
                MutableStateFlow recordingState = PttRecorder.recordingState;
                // host.context must be a Context, or the cast throws.
                Context ctx = (Context) this.host.context;
                PttRecorder.startRecording(ctx);
                break;
            case 1:
                MutableStateFlow recordingState2 = PttRecorder.recordingState;
                Context ctx2 = (Context) this.host.context;
                PttRecorder.stopRecording(ctx2, false);
                break;
            case 3:
                MutableStateFlow recordingState3 = PttRecorder.recordingState;
                Context ctx3 = (Context) this.host.context;
                PttRecorder.stopRecording(ctx3, true);
                break;
        }
        // Always consuming the event keeps UP and CANCEL coming to this listener after DOWN.
        // Returning false on DOWN would leave recording running.
        return true;
    }

}
