/*
 * Stand-in for AndroidX's SwipeRefreshLayout (not served by the registries this project can reach):
 * a FrameLayout around one scrolling child. A pull down of 64 dp while the child is at its top
 * calls the OnRefreshListener; a thin bar on a strip along the top shows while refreshing.
 */
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener { void onRefresh(); }

    private final Paint bar = new Paint(), track = new Paint();
    private OnRefreshListener listener;
    private boolean refreshing;
    private float startY = Float.NaN;

    public SwipeRefreshLayout(Context context) { super(context); setWillNotDraw(false); }

    public void setColorSchemeColors(int... colours) { if (colours.length > 0) bar.setColor(colours[0]); }
    public void setProgressBackgroundColorSchemeColor(int colour) { track.setColor(colour); }
    public void setOnRefreshListener(OnRefreshListener value) { listener = value; }
    public void setRefreshing(boolean value) { refreshing = value; invalidate(); }

    private boolean atTop() { return getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1); }

    /** A child at its top that starts dragging still leaves the pull to this layout. */
    @Override public void requestDisallowInterceptTouchEvent(boolean disallow) {
        if (!atTop()) super.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) startY = atTop() ? event.getY() : Float.NaN;
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && pulled(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP && pulled(event) && !refreshing) {
            setRefreshing(true);
            if (listener != null) listener.onRefresh();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) startY = Float.NaN;
        return true;
    }

    private boolean pulled(MotionEvent event) {
        return !Float.isNaN(startY) && event.getY() - startY > 64 * getResources().getDisplayMetrics().density;
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!refreshing) return;
        float height = 4 * getResources().getDisplayMetrics().density;
        canvas.drawRect(0, 0, getWidth(), 2 * height, track);
        canvas.drawRect(getWidth() / 4f, height / 2, getWidth() * 3 / 4f, height * 3 / 2, bar);
    }
}
