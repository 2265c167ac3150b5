/*
 * Drives a picker-style RecyclerView. Children scale, and fade when enabled, with their distance
 * from the centre, and a LinearSnapHelper snaps the nearest item to the middle. In the horizontal
 * pass, the selected item's text gets #2C2C2C and other items get #9F9F9F. onAttachedToWindow
 * keeps the RecyclerView for onMeasure's padding. selectedPosition links the scroll methods, the
 * horizontal scale pass and onScrollStateChanged. That method updates it when a scroll settles on
 * a new item and only then calls the listener.
 */
package com.mitezo.pantieskt.ui.widget.layoutmanager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

public class PickerLayoutManager extends LinearLayoutManager {
    /**
     * The constructor replaces this default. With s = 0.5, an item half the extent or more from
     * the centre shows at half size.
     */
    private float shrinkFactor = 0.5f;

    private boolean alphaEnabled = true;

    private OnItemCenteredListener listener;

    private int orientation;

    /**
     * The constructor overwrites this. A value of 0 or less leaves auto-measure on and pads from
     * the current size instead.
     */
    private int visibleItemCount = -1;

    private int itemWidth;

    private int itemHeight;

    private LinearSnapHelper snapHelper = new LinearSnapHelper();

    private RecyclerView recyclerView;

    /**
     * Adapter position drawn with the dark text. It starts at 0, so item 0 is dark first and
     * settling on item 0 first reports nothing.
     */
    private int selectedPosition = 0;

    public PickerLayoutManager(Context context, int orientation, boolean reverseLayout, int visibleItemCount, float shrinkFactor, boolean alphaEnabled) {
        // The superclass, which lays out, and the private field that the scale switches read both
        // receive orientation, so the two agree.
        super(context, orientation, reverseLayout);
        this.visibleItemCount = visibleItemCount;
        this.orientation = orientation;
        this.alphaEnabled = alphaEnabled;
        this.shrinkFactor = shrinkFactor;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        // onMeasure pads this view, so it relies on onAttachedToWindow having run first.
        this.recyclerView = recyclerView;
        // attachToRecyclerView refuses a RecyclerView that already has an OnFlingListener, so the
        // listener is cleared first.
        recyclerView.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean isAutoMeasureEnabled()
    {
        return visibleItemCount > 0 ? false : super.isAutoMeasureEnabled();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        super.onLayoutChildren(recycler, state);
        // Pre-layout passes are skipped, so scaling runs only on final child positions.
        if (getItemCount() < 0 || state.isPreLayout())
            return;

        switch (orientation)
        {
            case HORIZONTAL:
                scaleByHorizontalCenter();
                break;
            case VERTICAL:
                scaleByVerticalCenter();
                break;
        }
    }

    /**
     * Receives the snapped view and its adapter position when scrolling goes idle on a new item.
     */
    public interface OnItemCenteredListener
    {
        void onItemCentered(View centeredView, int pos);
    }

    @Override
    public void scrollToPositionWithOffset(int dx, int dy)
    {
        switch (orientation)
        {
            case HORIZONTAL:
                scaleByHorizontalCenter();
                break;
            case VERTICAL:
                scaleByVerticalCenter();
                break;
        }
        // The superclass reads dx as the adapter position and dy as the pixel offset.
        super.scrollToPositionWithOffset(dx, dy);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // Scaling uses child positions from before this dx is applied.
        scaleByHorizontalCenter();
        return super.scrollHorizontallyBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        scaleByVerticalCenter();
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
    {
        // Set before scaling so the target item gets the dark text colour at once; onScrollStateChanged then sees
        // this position and does not report it when it settles.
        selectedPosition = position;
        switch (orientation)
        {
            case HORIZONTAL:
                scaleByHorizontalCenter();
                break;
            case VERTICAL:
                scaleByVerticalCenter();
                break;
        }
        super.smoothScrollToPosition(recyclerView, state, position);
    }

    @Override
    public void scrollToPosition(int position)
    {
        // As in smoothScrollToPosition, a position set here is not reported by onScrollStateChanged.
        selectedPosition = position;
        switch (orientation)
        {
            case HORIZONTAL:
                scaleByHorizontalCenter();
                break;
            case VERTICAL:
                scaleByVerticalCenter();
                break;
        }
        super.scrollToPosition(position);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec)
    {

        if (state.getItemCount() == 0)
        {
            removeAndRecycleAllViews(recycler);
            return;
        }

        // Item 0 is measured as the template size for every item.
        View scrap = recycler.getViewForPosition(0);

        measureChildWithMargins(scrap, widthSpec, heightSpec);

        itemWidth = scrap.getMeasuredWidth();

        itemHeight = scrap.getMeasuredHeight();

        final int SPEC_MODE = View.MeasureSpec.EXACTLY;

        if (visibleItemCount > 0)
        {
            switch (orientation)
            {
                case HORIZONTAL:
                    // Example: visibleItemCount 5 with items 80 wide gives padding 160 per side
                    // and an exact width of 400, so item 0 fills the middle slot.
                    int padding = (visibleItemCount - 1) * itemWidth / 2;
                    // Turning off clipping keeps items inside the padding drawn.
                    recyclerView.setClipToPadding(false);
                    recyclerView.setPadding(padding, 0, padding, 0);
                    super.onMeasure(recycler, state, View.MeasureSpec.makeMeasureSpec(itemWidth * visibleItemCount, SPEC_MODE), heightSpec);
                    break;
                case VERTICAL:
                    padding = (visibleItemCount - 1) * itemHeight / 2;
                    recyclerView.setClipToPadding(false);
                    recyclerView.setPadding(0, padding, 0, padding);
                    super.onMeasure(recycler, state, widthSpec, View.MeasureSpec.makeMeasureSpec(itemHeight * visibleItemCount, SPEC_MODE));
                    break;
            }
        }
        else
        {
            switch (orientation)
            {
                case HORIZONTAL:
                    // Pads half the leftover width per side, from the last measured width, so end
                    // items can be centred.
                    int padding = (getWidth() - itemWidth) / 2;
                    recyclerView.setClipToPadding(false);
                    recyclerView.setPadding(padding, 0, padding, 0);
                    break;
                case VERTICAL:
                    padding = (getHeight() - itemHeight) / 2;
                    recyclerView.setClipToPadding(false);
                    recyclerView.setPadding(0, padding, 0, padding);
                    break;
            }

            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }

    private void scaleByHorizontalCenter()
    {
        float midPoint = getWidth() / 2.f;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            float childMidPoint = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.f;

            // A zero width makes midPoint 0 and the division 0 / 0. A NaN result leaves the
            // child's scale, alpha and colour untouched.
            float scale = (1.f - shrinkFactor) * -1 * Math.min(midPoint, Math.abs(midPoint - childMidPoint)) / midPoint + 1.f;
            if (!Float.isNaN(scale))
            {
                child.setScaleX(scale);
                child.setScaleY(scale);

                if (alphaEnabled)
                {
                    child.setAlpha(scale);
                }

                // Selection comes from selectedPosition, not from geometry, so the dark colour
                // only moves when onScrollStateChanged, smoothScrollToPosition or scrollToPosition updates it.
                int color = Color.parseColor("#9F9F9F");
                // Compares adapter positions, so a recycled view does not carry the dark colour
                // over to another item.
                if(getPosition(child) == selectedPosition){
                    color = Color.parseColor("#2C2C2C");
                }

                // Only direct TextView children of a ViewGroup item are recoloured; a bare
                // TextView item or nested text keeps its colour.
                if(child instanceof ViewGroup){
                    ViewGroup group = (ViewGroup) child;
                    int cnt = group.getChildCount();
                    for(int j = 0; j < cnt; j++){
                        View inner = group.getChildAt(j);
                        if(inner instanceof TextView){
                            TextView textView = (TextView) group.getChildAt(j);
                            textView.setTextColor(color);
                        }
                    }
                }

            }
        }
    }

    private void scaleByVerticalCenter()
    {
        float midPoint = getHeight() / 2.f;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            float childMidPoint = (getDecoratedTop(child) + getDecoratedBottom(child)) / 2.f;

            // No text colour on this path, unlike the horizontal pass. A zero height makes 0 / 0
            // here; such children keep their old scale and alpha.
            float scale = (1.f - shrinkFactor) * -1 * Math.min(midPoint, Math.abs(midPoint - childMidPoint)) / midPoint + 1.f;
            if (Float.isNaN(scale))
            {
                continue;
            }

            child.setScaleX(scale);
            child.setScaleY(scale);

            if (alphaEnabled)
            {
                child.setAlpha(scale);
            }
        }
    }

    public void setOnItemCenteredListener(OnItemCenteredListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(int state)
    {
        super.onScrollStateChanged(state);

        // Everything below, including the recolour and the selectedPosition update, needs a
        // listener. Without one, the dark text follows only scrollToPosition and
        // smoothScrollToPosition.
        if (state ==RecyclerView.SCROLL_STATE_IDLE && listener != null && snapHelper != null)
        {
            View centerView = snapHelper.findSnapView(this);

            // Darkens only the snapped view here; other items return to #9F9F9F on the next
            // horizontal scale pass.
            if(centerView instanceof ViewGroup){
                ViewGroup group = (ViewGroup) centerView;
                int cnt = group.getChildCount();
                for(int j = 0; j < cnt; j++){
                    View inner = group.getChildAt(j);
                    if(inner instanceof TextView){
                        TextView textView = (TextView) group.getChildAt(j);
                        textView.setTextColor(Color.parseColor("#2C2C2C"));
                    }
                }
            }

            int position = getPosition(centerView);

            // Settling on the position already selected returns without a callback, including a
            // position set by a scroll call.
            if(selectedPosition == position){
                return;
            }
            selectedPosition = position;
            //将回调信息暴露出去
            listener.onItemCentered(centerView, position);
        }
    }
};
