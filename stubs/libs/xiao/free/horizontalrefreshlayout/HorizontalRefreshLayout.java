// Stand-in for HorizontalRefreshLayout: drag its horizontal list past the left or right end to start a refresh there; onRefreshComplete puts it back.
package xiao.free.horizontalrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class HorizontalRefreshLayout extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    private RefreshCallBack refreshCallback;
    private final RefreshHeader[] headers = new RefreshHeader[2];
    private final View[] headerViews = new View[2];
    private final boolean[] enabled = {true, true};
    private View target;
    private final int touchSlop;
    private float downX, downY, lastX;
    private int dragging = -1;
    private boolean refreshing = false;

    public HorizontalRefreshLayout(Context context) {
        this(context, null);
    }

    public HorizontalRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRefreshCallback(RefreshCallBack callback) { refreshCallback = callback; }

    public void setEnableLeftLoadMore(boolean enable) { enabled[LEFT] = enable; }

    public void setEnableRightLoadMore(boolean enable) { enabled[RIGHT] = enable; }

    /** Places the header's view at the LEFT or RIGHT edge, hidden until that edge is dragged. */
    public void setRefreshHeader(RefreshHeader header, int startOrEnd) {
        if (headerViews[startOrEnd] != null) removeView(headerViews[startOrEnd]);
        headers[startOrEnd] = header;
        View view = header.getView(this);
        LayoutParams lp = new LayoutParams(view.getLayoutParams().width, LayoutParams.MATCH_PARENT,
                (startOrEnd == LEFT ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        view.setVisibility(INVISIBLE);
        addView(view, 0, lp);
        headerViews[startOrEnd] = view;
    }

    private View target() {
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != headerViews[LEFT] && child != headerViews[RIGHT]) target = child;
            }
        }
        return target;
    }

    /** Ends the refresh: the list slides back and the headers hide. */
    public void onRefreshComplete() {
        refreshing = false;
        dragging = -1;
        moveTo(0f, true);
    }

    private void moveTo(float offset, boolean animate) {
        View t = target();
        if (t == null) return;
        if (animate) t.animate().translationX(offset).setDuration(200).start(); else t.setTranslationX(offset);
        for (int side = 0; side < 2; side++) {
            View head = headerViews[side];
            if (head == null) continue;
            boolean shown = side == LEFT ? offset > 0 : offset < 0;
            head.setVisibility(shown ? VISIBLE : INVISIBLE);
            if (shown && head.getWidth() > 0 && !refreshing) headers[side].onDragging(Math.abs(offset) / head.getWidth(), head);
        }
    }

    private boolean canStart(int side) {
        View t = target();
        if (t == null || refreshing || !enabled[side] || headers[side] == null) return false;
        return side == LEFT ? !t.canScrollHorizontally(-1) : !t.canScrollHorizontally(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    int side = dx > 0 ? LEFT : RIGHT;
                    if (canStart(side)) {
                        dragging = side;
                        lastX = ev.getX();
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragging < 0) return super.onTouchEvent(ev);
        View head = headerViews[dragging];
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // half the finger's way, and never past the other side
                float offset = (ev.getX() - downX) / 2f;
                offset = dragging == LEFT ? Math.max(0f, offset) : Math.min(0f, offset);
                moveTo(offset, false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float current = target().getTranslationX();
                if (Math.abs(current) >= head.getWidth() && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    moveTo(dragging == LEFT ? head.getWidth() : -head.getWidth(), true);
                    headers[dragging].onRefreshing(head);
                    if (refreshCallback != null) {
                        if (dragging == LEFT) refreshCallback.onLeftRefreshing(); else refreshCallback.onRightRefreshing();
                    }
                } else {
                    moveTo(0f, true);
                }
                dragging = -1;
                return true;
        }
        return true;
    }
}
