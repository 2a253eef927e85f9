/*
 * Stand-in for Yandex MapKit (not served); no map renderer is rebuilt. The view draws a plain
 * background with the layers' pictures at their points, moves with the user's drag, zooms with
 * its + and - buttons, and hands long presses and taps to the layers, topmost first.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapView extends FrameLayout {
    private static final int BACKGROUND = 0xFFEDE8D5;
    private final MapController mMapController = new MapController(this);
    private final GestureDetector mGestures;
    private boolean mScrolled = false;
    private LinearLayout mButtons = null;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                List<Overlay> overlays = mMapController.getOverlayManager().getOverlays();
                for (int i = overlays.size() - 1; i >= 0; i--)
                    if (overlays.get(i).onLongPress(e.getX(), e.getY())) return;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                List<Overlay> overlays = mMapController.getOverlayManager().getOverlays();
                for (int i = overlays.size() - 1; i >= 0; i--)
                    if (overlays.get(i).onSingleTapUp(e.getX(), e.getY())) return true;
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMapController.setPositionNoAnimationTo(mMapController.getGeoPoint(
                        new ScreenPoint(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY)));
                mScrolled = true;
                return true;
            }
        });
    }

    public MapController getMapController() {
        return mMapController;
    }

    /** Adds the find-me button (id ymk_find_me of the app's resources) and the zoom buttons. */
    public void showBuiltInScreenButtons(boolean show) {
        if (show && mButtons == null) {
            mButtons = new LinearLayout(getContext());
            ImageButton findMe = new ImageButton(getContext());
            findMe.setId(getResources().getIdentifier("ymk_find_me", "id", getContext().getPackageName()));
            findMe.setImageResource(android.R.drawable.ic_menu_mylocation);
            mButtons.addView(findMe);
            mButtons.addView(zoomButton("+", 1));
            mButtons.addView(zoomButton("-", -1));
            addView(mButtons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.RIGHT));
        }
    }

    private Button zoomButton(String text, final int step) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapController.setZoomCurrent(mMapController.getZoomCurrent() + step);
                mMapController.notifyMapEvent(MapEvent.MSG_ZOOM_END);
            }
        });
        return button;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestures.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && mScrolled) {
            mScrolled = false;
            mMapController.notifyMapEvent(MapEvent.MSG_SCROLL_END);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only a flat colour and the items' pictures are drawn here, with no map tiles, unlike
        // MapKit, which draws the map itself.
        canvas.drawColor(BACKGROUND);
        for (Overlay overlay : mMapController.getOverlayManager().getOverlays()) {
            for (OverlayItem item : overlay.getOverlayItems()) {
                Drawable drawable = item.getDrawable();
                GeoPoint point = item.getGeoPoint();
                if (drawable == null || point == null) continue;
                ScreenPoint screen = mMapController.getScreenPoint(point);
                int left = (int) screen.getX() - drawable.getIntrinsicWidth() / 2;
                int top = (int) screen.getY() - drawable.getIntrinsicHeight() / 2 - item.getOffsetY();
                drawable.setBounds(left, top, left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
                drawable.draw(canvas);
            }
        }
    }
}
