package app.core;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import L2.N_2;

public final class PressTouchListener implements View.OnTouchListener {
    public final OverlayPanel host;

    public PressTouchListener(OverlayPanel host) {
        this.host = host;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN (0) starts recording. ACTION_UP (1) stops it with false, and ACTION_CANCEL
        // (3) stops it with true. Moves and other actions do nothing.
        switch (event.getActionMasked()) {
            case 0:
                N_2 recordingState = PttRecorder.recordingState;
                // host.context must be a Context, or the cast throws.
                Context ctx = (Context) this.host.context;
                PttRecorder.startRecording(ctx);
                break;
            case 1:
                N_2 recordingState2 = PttRecorder.recordingState;
                Context ctx2 = (Context) this.host.context;
                PttRecorder.stopRecording(ctx2, false);
                break;
            case 3:
                N_2 recordingState3 = PttRecorder.recordingState;
                Context ctx3 = (Context) this.host.context;
                PttRecorder.stopRecording(ctx3, true);
                break;
        }
        // Always consuming the event keeps UP and CANCEL coming to this listener after DOWN.
        // Returning false on DOWN would leave recording running.
        return true;
    }

}
