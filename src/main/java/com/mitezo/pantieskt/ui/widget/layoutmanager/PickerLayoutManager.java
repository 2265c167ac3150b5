package com.mitezo.pantieskt.ui.widget.layoutmanager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.m;

/**
 * Scales and fades children by distance from the centre, darkens the text of the selected item and
 * reports a newly centred item once scrolling stops.
 */
public class PickerLayoutManager extends LinearLayoutManager {
    private float shrinkFactor = 0.5f;

    private boolean alphaEnabled = true;

    private OnItemCenteredListener listener;

    private int orientation;

    private int visibleItemCount = -1;

    private int itemWidth;

    private int itemHeight;

    private m snapHelper = new m();

    private RecyclerView recyclerView;

    private int selectedPosition = 0;

    /**
     * A visibleItemCount of 0 or less pads so one item sits centred in the view's own width; a
     * positive count fixes the width to that many items.
     */
    public PickerLayoutManager(Context context, int orientation, boolean reverseLayout, int visibleItemCount, float shrinkFactor, boolean alphaEnabled) {
        super(context, orientation, reverseLayout);
        this.visibleItemCount = visibleItemCount;
        this.orientation = orientation;
        this.alphaEnabled = alphaEnabled;
        this.shrinkFactor = shrinkFactor;
    }

    @Override
    public void H0(RecyclerView recyclerView)
    {
        super.H0(recyclerView);
        // a1 pads this view, so it relies on H0 having run first.
        this.recyclerView = recyclerView;
        recyclerView.setOnFlingListener(null);
        snapHelper.b(recyclerView);
    }

    @Override
    public boolean t0()
    {
        return visibleItemCount > 0 ? false : super.t0();
    }

    @Override
    public void Y0(RecyclerView.v recycler, RecyclerView.a0 state)
    {
        super.Y0(recycler, state);
        if (Z() < 0 || state.e())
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

    public interface OnItemCenteredListener
    {
        void onItemCentered(View centeredView, int pos);
    }

    @Override
    public void G2(int dx, int dy)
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
        super.G2(dx, dy);
    }

    @Override
    public int x1(int dx, RecyclerView.v recycler, RecyclerView.a0 state)
    {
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
        // Set before scaling so the target item gets the dark text colour at once; f1 then sees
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
        super.J1(recyclerView, state, position);
    }

    @Override
    public void y1(int position)
    {
        // As in J1, a position set here is not reported by f1.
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

        itemWidth = scrap.getMeasuredWidth();

        itemHeight = scrap.getMeasuredHeight();

        final int SPEC_MODE = View.MeasureSpec.EXACTLY;

        if (visibleItemCount > 0)
        {
            switch (orientation)
            {
                case HORIZONTAL:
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
            // A zero width makes 0 / 0 here; such children keep their old scale, alpha and text
            // colour.
            if (!Float.isNaN(scale))
            {
                child.setScaleX(scale);
                child.setScaleY(scale);

                if (alphaEnabled)
                {
                    child.setAlpha(scale);
                }

                // Selection comes from selectedPosition, not from geometry, so the dark colour
                // only moves when f1, J1 or y1 updates it.
                int color = Color.parseColor("#9F9F9F");
                if(i0(child) == selectedPosition){
                    color = Color.parseColor("#2C2C2C");
                }

                // Only direct TextView children are recoloured; nested ones are not.
                if(child instanceof ViewGroup){
                    ViewGroup v = (ViewGroup) child;
                    int cnt = v.getChildCount();
                    for(int j = 0; j < cnt; j++){
                        View vv = v.getChildAt(j);
                        if(vv instanceof TextView){
                            TextView tv_circle = (TextView) v.getChildAt(j);
                            tv_circle.setTextColor(color);
                        }
                    }
                }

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

            // No NaN check and no text colour on this path, unlike the horizontal pass.
            float scale = (1.f - shrinkFactor) * -1 * Math.min(midPoint, Math.abs(midPoint - childMidPoint)) / midPoint + 1.f;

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
    public void f1(int state)
    {
        super.f1(state);

        if (state ==RecyclerView.SCROLL_STATE_IDLE && listener != null && snapHelper != null)
        {
            View centerView = snapHelper.h(this);

            // The centred view is darkened before the duplicate check, so it turns dark even when
            // nothing is reported.
            if(centerView instanceof ViewGroup){
                ViewGroup v = (ViewGroup) centerView;
                int cnt = v.getChildCount();
                for(int j = 0; j < cnt; j++){
                    View vv = v.getChildAt(j);
                    if(vv instanceof TextView){
                        TextView tv_circle = (TextView) v.getChildAt(j);
                        tv_circle.setTextColor(Color.parseColor("#2C2C2C"));
                    }
                }
            }

            int position = i0(centerView);

            // Reports only a change of position; settling on the current item again stays silent.
            if(selectedPosition == position){
                return;
            }
            selectedPosition = position;
            //将回调信息暴露出去
            listener.onItemCentered(centerView, position);
        }
    }
};
