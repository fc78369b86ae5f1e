/*
 * Drives PttRecorder from a view's touch stream: a press starts recording with the host's context,
 * a lift stops it passing false, and a cancelled gesture stops it passing true.
 */
package app.core;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public final class PressTouchListener implements View.OnTouchListener {
    public final OverlayController host;

    public PressTouchListener(OverlayController host) {
        this.host = host;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                PttRecorder.startRecording((Context) this.host.context);
                break;
            case MotionEvent.ACTION_UP:
                PttRecorder.stopRecording((Context) this.host.context, false);
                break;
            case MotionEvent.ACTION_CANCEL:
                PttRecorder.stopRecording((Context) this.host.context, true);
                break;
        }
        // Consuming ACTION_DOWN keeps the later UP or CANCEL of the same gesture coming to this
        // listener; moves and other actions are consumed without effect.
        return true;
    }

}
