/*
 * Stand-in for MapLibre's MapView (the native renderer cannot load on the JVM): a plain FrameLayout
 * that shows the style's background colour, hands out one MapLibreMap on the main looper, and
 * turns taps into map clicks and drags into camera moves.
 */
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private MapLibreMap map;
    private boolean destroyed;
    private float lastX, lastY, downX, downY;
    private boolean dragging;

    public MapView(Context context) { super(context); }

    public void onCreate(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onLowMemory() {}

    public void onDestroy() { destroyed = true; }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new MapLibreMap(this);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (map == null) return super.onTouchEvent(e);
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) dragging = true;
                if (dragging) map.pan(x - lastX, y - lastY);
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) map.click(new PointF(x, y));
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
