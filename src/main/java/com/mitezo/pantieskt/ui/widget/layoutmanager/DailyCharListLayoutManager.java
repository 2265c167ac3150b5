/*
 * Lays out a RecyclerView in a line, scales each child by its distance from the centre, and snaps
 * the nearest item to the middle. onAttachedToWindow keeps the RecyclerView and attaches a
 * LinearSnapHelper. onMeasure then measures item 0 and pads the RecyclerView so that end items can
 * reach the centre. Each overridden layout and scroll method runs a scale pass chosen by the
 * private orientation field. When scrolling goes idle, onScrollStateChanged reports the snapped
 * view to the listener.
 */
package com.mitezo.pantieskt.ui.widget.layoutmanager;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

public class DailyCharListLayoutManager extends LinearLayoutManager {
    /**
     * Scale given to items at or beyond half the view's extent from the centre. The centred item
     * stays at 1, and items in between are interpolated linearly.
     */
    private float shrinkFactor;

    /**
     * When true, each child's alpha is set to the same value as its scale.
     */
    private boolean alphaEnabled;

    /**
     * Read only by onScrollStateChanged. While it is null, snap results are not reported.
     */
    private OnItemCenteredListener listener;

    /**
     * Private copy that the switches read. It is never assigned in this class, so it stays 0, the
     * value of HORIZONTAL.
     */
    private int orientation;

    /**
     * Number of items the measured size should fit. A value of 0 or less keeps the superclass's
     * auto-measure and the padding-only branch.
     */
    private int visibleItemCount;

    /**
     * Measured size of adapter item 0, refreshed on each onMeasure and used as the size of every
     * item when padding.
     */
    private int itemWidth;

    private int itemHeight;

    /**
     * Picks the child nearest the centre, both for snapping and for the idle callback.
     */
    private LinearSnapHelper snapHelper = new LinearSnapHelper();

    private RecyclerView recyclerView;

    /**
     * Fields keep defaults: shrinkFactor 0 shrinks edge items to nothing, visibleItemCount 0
     * selects the padding-only branch of onMeasure.
     */
    protected DailyCharListLayoutManager()
    {
        super(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        // onMeasure pads this view, so it relies on onAttachedToWindow having run first.
        this.recyclerView = recyclerView;

        // 取消RecyclerView自带的滚动
        recyclerView.setOnFlingListener(null);

        // 使用snapHelper管理滚动，让RecyclerView每次只自动选择最中间的item
        snapHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean isAutoMeasureEnabled()
    {
        // A positive visibleItemCount forces false; the same test picks the fixed-size branch in
        // onMeasure.
        return visibleItemCount > 0 ? false : super.isAutoMeasureEnabled();
    }

    // 布局完成后按离中心的距离缩放子项
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        super.onLayoutChildren(recycler, state);
        // Pre-layout passes hold views in temporary positions, so they return before any scaling.
        if (getItemCount() < 0 || state.isPreLayout())
        {
            return;
        }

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

    public void setOnItemCenteredListener(OnItemCenteredListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(int state)
    {
        super.onScrollStateChanged(state);

        // Only the idle state reports, so a fling followed by a settle yields one callback after
        // the snap finishes.
        if (state ==RecyclerView.SCROLL_STATE_IDLE && listener != null && snapHelper != null)
        {
            View centerView = snapHelper.findSnapView(this);
            //将回调信息暴露出去
            int pos = getPosition(centerView);
            listener.onItemCentered(centerView, pos);
        }
    }

    public interface OnItemCenteredListener
    {
        void onItemCentered(View view, int position);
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
        // The superclass treats dx as the adapter position and dy as the pixel offset from the
        // start edge.
        super.scrollToPositionWithOffset(dx, dy);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // Scales from where the children sit before this step's dx is applied; the superclass then
        // performs the scroll itself.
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

        // Item 0 is fetched and measured as the pattern for all items, so every item is assumed to
        // have its size.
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
                    // Example: 3 visible items of width 100 give 100 px of padding per side and an
                    // exact width of 300, so item 0 sits in the middle slot.
                    int padding = (visibleItemCount - 1) * itemWidth / 2;
                    // Without this, children laid out inside the padding would be clipped and the
                    // side slots would stay empty.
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
                    // Pads each side by half the space left around one item, using the last
                    // measured width. For example, width 1080 and item 200 give 440 per side, so
                    // the first and last items can reach the centre.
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

            // With shrinkFactor s, distance d and half-width m, scale = 1 - (1 - s) * min(m, d) /
            // m. Example: m 500, child centre 750 and s 0.5 give 1 - 0.5 * 0.5 = 0.75.
            float scale = (1.f - shrinkFactor) * -1 * Math.min(midPoint, Math.abs(midPoint - childMidPoint)) / midPoint + 1.f;

            child.setScaleX(scale);
            child.setScaleY(scale);

            if (alphaEnabled)
            {
                child.setAlpha(scale);
            }
        }
    }

    private void scaleByVerticalCenter()
    {
        float midPoint = getHeight() / 2.f;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            // Uses the same formula as the horizontal pass, with vertical midpoints and half the
            // height.
            float childMidPoint = (getDecoratedTop(child) + getDecoratedBottom(child)) / 2.f;

            float scale = (1.f - shrinkFactor) * -1 * Math.min(midPoint, Math.abs(midPoint - childMidPoint)) / midPoint + 1.f;

            child.setScaleX(scale);
            child.setScaleY(scale);

            if (alphaEnabled)
            {
                child.setAlpha(scale);
            }
        }
    }
};
