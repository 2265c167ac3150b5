package com.mitezo.pantieskt.ui.widget.layoutmanager;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.m;

/**
 * Scales children by their distance from the centre and pads the ends so the first and last items
 * can reach it.
 */
public class DailyCharListLayoutManager extends LinearLayoutManager {
    private float shrinkFactor;

    private boolean alphaEnabled;

    private OnItemCenteredListener listener;

    private int orientation;

    private int visibleItemCount;

    private int itemWidth;

    private int itemHeight;

    private m snapHelper;

    private RecyclerView recyclerView;

    /**
     * Fields keep defaults: shrinkFactor 0 shrinks edge items to nothing, visibleItemCount 0
     * selects the padding-only branch of a1.
     */
    protected DailyCharListLayoutManager()
    {
        super(null);
    }

    @Override
    public void H0(RecyclerView recyclerView)
    {
        super.H0(recyclerView);

        // a1 pads this view, so it relies on H0 having run first.
        this.recyclerView = recyclerView;

        // 取消RecyclerView自带的滚动
        recyclerView.setOnFlingListener(null);

        // 使用snapHelper管理滚动，让RecyclerView每次只自动选择最中间的item
        snapHelper.b(recyclerView);
    }

    @Override
    public boolean t0()
    {
        // A positive visibleItemCount forces false; the same test picks the fixed-size branch in
        // a1.
        return visibleItemCount > 0 ? false : super.t0();
    }

    // 布局完成后按离中心的距离缩放子项
    @Override
    public void Y0(RecyclerView.v recycler, RecyclerView.a0 state)
    {
        super.Y0(recycler, state);
        if (Z() < 0 || state.e())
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

    @Override
    public void f1(int state)
    {
        super.f1(state);

        // Fires on every settle to idle, even when the same item stays centred.
        if (state ==RecyclerView.SCROLL_STATE_IDLE && listener != null && snapHelper != null)
        {
            View centerView = snapHelper.h(this);
            //将回调信息暴露出去
            int pos = i0(centerView);
            listener.onItemCentered(centerView, pos);
        }
    }

    public interface OnItemCenteredListener
    {
        void onItemCentered(View view, int position);
    }

    @Override
    public void G2(int dx, int dy)
    {
        // Scaling runs before super, so it reads child positions from before this call.
        switch (orientation)
        {
            case HORIZONTAL:
                scaleByHorizontalCenter();
                break;
            case VERTICAL:
                scaleByVerticalCenter();
                break;
        }
        super.G2(dx, dy);
    }

    @Override
    public int x1(int dx, RecyclerView.v recycler, RecyclerView.a0 state)
    {
        // Always the horizontal pass, whatever the orientation.
        scaleByHorizontalCenter();
        return super.x1(dx, recycler, state);
    }

    @Override
    public int z1(int dy, RecyclerView.v recycler, RecyclerView.a0 state)
    {
        scaleByVerticalCenter();
        return super.z1(dy, recycler, state);
    }

    @Override
    public void J1(RecyclerView recyclerView, RecyclerView.a0 state, int position)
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
        super.J1(recyclerView, state, position);
    }

    @Override
    public void y1(int position)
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
        super.y1(position);
    }

    @Override
    public void a1(RecyclerView.v recycler, RecyclerView.a0 state, int widthSpec, int heightSpec)
    {
        if (state.b() == 0)
        {
            l1(recycler);
            return;
        }

        View scrap = recycler.o(0);

        B0(scrap, widthSpec, heightSpec);

        // Only scrap is measured; every item is treated as this size.
        itemWidth = scrap.getMeasuredWidth();

        itemHeight = scrap.getMeasuredHeight();

        final int SPEC_MODE = View.MeasureSpec.EXACTLY;

        if (visibleItemCount > 0)
        {
            switch (orientation)
            {
                case HORIZONTAL:
                    // Example: 5 items of width 100 give an exact width of 500 and 200 padding per
                    // side, leaving one item-wide slot in the middle.
                    int padding = (visibleItemCount - 1) * itemWidth / 2;
                    recyclerView.setClipToPadding(false);
                    recyclerView.setPadding(padding, 0, padding, 0);
                    super.a1(recycler, state, View.MeasureSpec.makeMeasureSpec(itemWidth * visibleItemCount, SPEC_MODE), heightSpec);
                    break;
                case VERTICAL:
                    padding = (visibleItemCount - 1) * itemHeight / 2;
                    recyclerView.setClipToPadding(false);
                    recyclerView.setPadding(0, padding, 0, padding);
                    super.a1(recycler, state, widthSpec, View.MeasureSpec.makeMeasureSpec(itemHeight * visibleItemCount, SPEC_MODE));
                    break;
            }
        }
        else
        {
            switch (orientation)
            {
                case HORIZONTAL:
                    // Example: width 1080 and item width 200 give 440 per side.
                    int padding = (p0() - itemWidth) / 2;
                    recyclerView.setClipToPadding(false);
                    recyclerView.setPadding(padding, 0, padding, 0);
                    break;
                case VERTICAL:
                    padding = (X() - itemHeight) / 2;
                    recyclerView.setClipToPadding(false);
                    recyclerView.setPadding(0, padding, 0, padding);
                    break;
            }

            super.a1(recycler, state, widthSpec, heightSpec);
        }
    }

    private void scaleByHorizontalCenter()
    {
        float midPoint = p0() / 2.f;

        for (int i = 0; i < K(); i++)
        {
            View child = J(i);
            float childMidPoint = (R(child) + U(child)) / 2.f;

            // Distance is capped at midPoint. Example: width 1000, shrinkFactor 0.5, child centre
            // 750 gives 1 - 0.5 * 250 / 500 = 0.75; centre 500 gives 1.
            float scale = (1.f - shrinkFactor) * -1 * Math.min(midPoint, Math.abs(midPoint - childMidPoint)) / midPoint + 1.f;

            child.setScaleX(scale);
            child.setScaleY(scale);

            if (alphaEnabled)
            {
                // Alpha follows scale, dropping to shrinkFactor at the edges.
                child.setAlpha(scale);
            }
        }
    }

    private void scaleByVerticalCenter()
    {
        float midPoint = X() / 2.f;

        for (int i = 0; i < K(); i++)
        {
            View child = J(i);
            float childMidPoint = (V(child) + P(child)) / 2.f;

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
