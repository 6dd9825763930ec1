// Stand-in for the Baidu map SDK's MapView: a plain view that draws markers (their icon, pinned at its
// bottom centre) and lets one be dragged.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
    private static final float TOUCH_SLOP = 30;

    private final BaiduMap map = new BaiduMap(this);

    private Marker dragged;
    private float downX, downY;
    private LatLng downPosition;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** Degrees of longitude or latitude per screen pixel at the current zoom (equirectangular). */
    private double degreesPerPixel() {
        // Baidu maps use a Mercator projection, where vertical scale changes with latitude; this
        // stub scales both axes alike.
        return 360.0 / (256 * Math.pow(2, map.status.zoom));
    }

    private float screenX(LatLng p) {
        return (float) (getWidth() / 2.0 + (p.longitude - map.status.target.longitude) / degreesPerPixel());
    }

    private float screenY(LatLng p) {
        return (float) (getHeight() / 2.0 - (p.latitude - map.status.target.latitude) / degreesPerPixel());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paints no tiles, ignores zIndex and the my-location data, and draws markers in list
        // order, unlike the Baidu MapView.
        canvas.drawColor(Color.rgb(245, 243, 238));
        for (Marker m : map.markers) {
            if (m.position == null)
                continue;
            int x = (int) screenX(m.position), y = (int) screenY(m.position);
            Drawable icon = getResources().getDrawable(m.icon.resourceId, null);
            icon.setBounds(x - icon.getIntrinsicWidth() / 2, y - icon.getIntrinsicHeight(), x + icon.getIntrinsicWidth() / 2, y);
            icon.draw(canvas);
        }
    }

    /** The draggable marker nearest to (x, y) within TOUCH_SLOP pixels, or null. */
    private Marker markerAt(float x, float y) {
        Marker best = null;
        double bestDistance = TOUCH_SLOP;
        for (Marker m : map.markers) {
            if (!m.draggable || m.position == null)
                continue;
            double d = Math.hypot(screenX(m.position) - x, screenY(m.position) - y);
            if (d <= bestDistance) {
                best = m;
                bestDistance = d;
            }
        }
        return best;
    }

    private void moveDragged(MotionEvent e) {
        double dpp = degreesPerPixel();
        dragged.position = new LatLng(downPosition.latitude - (e.getY() - downY) * dpp,
                downPosition.longitude + (e.getX() - downX) * dpp);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        BaiduMap.OnMarkerDragListener listener = map.dragListener;
        switch (e.getActionMasked()) {
            // A plain press starts the drag here; in the Baidu SDK a marker drag starts on a long
            // press.
            case MotionEvent.ACTION_DOWN:
                dragged = markerAt(e.getX(), e.getY());
                if (dragged == null)
                    return false;
                downX = e.getX();
                downY = e.getY();
                downPosition = dragged.position;
                if (listener != null)
                    listener.onMarkerDragStart(dragged);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged == null)
                    return false;
                moveDragged(e);
                if (listener != null)
                    listener.onMarkerDrag(dragged);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged == null)
                    return false;
                moveDragged(e);
                Marker m = dragged;
                dragged = null;
                if (listener != null)
                    listener.onMarkerDragEnd(m);
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragged = null;
                return true;
            default:
                return dragged != null;
        }
    }
}
