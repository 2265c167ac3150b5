/*
 * Snap helper that keeps one item centred and tracks its adapter position. Attaching it adds a
 * scroll listener: each time scrolling stops, the listener asks findSnapPosition for the centred
 * item and calls OnSnapListener only when that position differs from currentPosition.
 * scrollToPosition jumps and sets currentPosition at once, so no report follows. snapToPosition
 * scrolls smoothly and leaves the report to the idle listener. createScroller supplies the
 * scroller for both flings and snapToPosition, with its speed taken from millisecondsPerInch.
 */
package com.mitezo.pantieskt.ui.widget.layoutmanager;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the item nearest the centre of a horizontal list to the centre (gravity: Gravity.CENTER) and reports
 * the snapped position once the list comes to rest on another item.
 */
public class CenterSnapHelper extends LinearSnapHelper {

    public interface OnSnapListener
    {
        void onSnap(int position);
    }

    private final int gravity;

    // 滚动速度：每英寸所用毫秒数，越大越慢
    private float millisecondsPerInch = 100f;

    /**
     * The last position reported or jumped to. It starts at NO_POSITION, so the first stop on any
     * real item is reported.
     */
    private int currentPosition = RecyclerView.NO_POSITION;

    private OnSnapListener onSnapListener;

    /**
     * Set by attachToRecyclerView to whatever it was given, including null. All other methods
     * return early while it is null.
     */
    private RecyclerView recyclerView;

    public CenterSnapHelper(int gravity)
    {
        this.gravity = gravity;
    }

    public float getMillisecondsPerInch()
    {
        return millisecondsPerInch;
    }

    /**
     * Read whenever a scroller computes its speed, so set it before starting the scroll it should
     * affect.
     */
    public void setMillisecondsPerInch(float millisecondsPerInch)
    {
        this.millisecondsPerInch = millisecondsPerInch;
    }

    public int getCurrentPosition()
    {
        return currentPosition;
    }

    public void setOnSnapListener(OnSnapListener listener)
    {
        this.onSnapListener = listener;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView)
    {
        super.attachToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        if (recyclerView != null)
        {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView rv, int newState)
                {
                    // Only a full stop counts; dragging and settling are ignored, so one gesture
                    // yields at most one report.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    {
                        return;
                    }
                    int position = findSnapPosition();
                    // Comparing with currentPosition drops repeats: a small drag that settles back
                    // on item 5 while currentPosition is 5 reports nothing.
                    if (position != RecyclerView.NO_POSITION && position != currentPosition)
                    {
                        currentPosition = position;
                        if (onSnapListener != null)
                        {
                            onSnapListener.onSnap(position);
                        }
                    }
                }
            });
        }
    }

    /**
     * Adapter position of the item that is (or would be) snapped, -1 when there is none.
     */
    public int findSnapPosition()
    {
        if (recyclerView == null || recyclerView.getLayoutManager() == null)
        {
            return RecyclerView.NO_POSITION;
        }
        // LinearSnapHelper's findSnapView gives the child whose centre is closest to the list's
        // centre, or null when there are no children.
        View view = findSnapView(recyclerView.getLayoutManager());
        return view == null ? RecyclerView.NO_POSITION : recyclerView.getLayoutManager().getPosition(view);
    }

    /**
     * Jumps to the position without animation and centres it once laid out.
     */
    public void scrollToPosition(int position)
    {
        if (recyclerView == null || position < 0)
        {
            return;
        }
        // Set before scrolling, so the idle listener treats this item as already reported.
        currentPosition = position;
        recyclerView.scrollToPosition(position);
        // Posted because the item's view exists only after the next layout pass. Then the
        // remaining offset is scrolled away: if the item's centre lands at 50 px in a 400 px wide
        // list, calculateDistanceToFinalSnap gives 50 - 200 = -150, and scrollBy(-150, 0) moves it
        // to the middle.
        recyclerView.post(() -> {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            View view = lm == null ? null : lm.findViewByPosition(position);
            // If the item is still not laid out when the post runs, the list stays where the jump
            // left it.
            if (view != null)
            {
                int[] distance = calculateDistanceToFinalSnap(lm, view);
                if (distance != null)
                {
                    recyclerView.scrollBy(distance[0], distance[1]);
                }
            }
        });
    }

    /**
     * Scrolls smoothly until the position sits in the centre.
     */
    public void snapToPosition(int position)
    {
        // Unlike scrollToPosition, this leaves currentPosition to the idle listener, which reports
        // the target once the scroll stops there.
        if (recyclerView == null || recyclerView.getLayoutManager() == null || position < 0)
        {
            return;
        }
        RecyclerView.SmoothScroller scroller = createScroller(recyclerView.getLayoutManager());
        // createScroller returns null for layout managers that cannot give a scroll vector; then
        // nothing moves.
        if (scroller != null)
        {
            scroller.setTargetPosition(position);
            recyclerView.getLayoutManager().startSmoothScroll(scroller);
        }
    }

    @Override
    protected RecyclerView.SmoothScroller createScroller(@NonNull RecyclerView.LayoutManager layoutManager)
    {
        // Returning null here also makes SnapHelper let a fling run without snapping. recyclerView
        // is needed for the scroller's context.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) || recyclerView == null)
        {
            return null;
        }
        return new LinearSmoothScroller(recyclerView.getContext())
        {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action)
            {
                // Once the target is laid out, the remaining scroll is replaced by the exact
                // distance to the centre, instead of LinearSmoothScroller's usual alignment to an
                // edge.
                int[] distance = calculateDistanceToFinalSnap(layoutManager, targetView);
                if (distance == null)
                {
                    return;
                }
                // Time is based on the larger of the two axis distances. A result of 0 or less
                // leaves the action unchanged.
                int time = calculateTimeForDeceleration(Math.max(Math.abs(distance[0]), Math.abs(distance[1])));
                if (time > 0)
                {
                    action.update(distance[0], distance[1], time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
            {
                // Milliseconds per pixel. At 100 ms per inch on a 320 dpi screen this is 0.3125,
                // so 640 px scroll in 200 ms, which calculateTimeForDeceleration stretches to
                // about 596 ms.
                return millisecondsPerInch / displayMetrics.densityDpi;
            }
        };
    }
}
