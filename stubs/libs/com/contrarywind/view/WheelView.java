// Stand-in for Android-PickerView's WheelView: a vertical list of texts that snaps its centre row, which is the selected item.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends RecyclerView {
    public enum DividerType { FILL, WRAP, RECTANGLE }

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private final List<String> mItems = new ArrayList<>();
    private final LinearLayoutManager mLayoutManager;
    private final LinearSnapHelper mSnapHelper = new LinearSnapHelper();
    private final Paint mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DividerType mDividerType = DividerType.FILL;
    private float mTextSizeSp = 15f;
    private int mVisibleCount = 7;
    private float mLineSpacingMultiplier = 1.6f;
    private int mCurrentItem = 0;
    private String mLabel = "";
    private OnItemSelectedListener mListener;

    public WheelView(Context context) {
        super(context);
        mLayoutManager = new LinearLayoutManager(context);
        setLayoutManager(mLayoutManager);
        setAdapter(new TextAdapter());
        setClipToPadding(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // RecyclerView skips onDraw when over-scroll is off; the divider is drawn there
        setWillNotDraw(false);
        mSnapHelper.attachToRecyclerView(this);
        mDividerPaint.setColor(0xFFD5D5D5);
        mDividerPaint.setStyle(Paint.Style.STROKE);
        mDividerPaint.setStrokeWidth(2f);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState != SCROLL_STATE_IDLE) return;
                View center = mSnapHelper.findSnapView(mLayoutManager);
                if (center == null) return;
                int pos = getChildAdapterPosition(center);
                if (pos != NO_POSITION && pos != mCurrentItem) {
                    mCurrentItem = pos;
                    getAdapter().notifyDataSetChanged();
                    if (mListener != null) mListener.onItemSelected(pos);
                }
            }
        });
    }

    private int itemHeight() {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSizeSp, getResources().getDisplayMetrics());
        return (int) (px * mLineSpacingMultiplier);
    }

    public void setItems(List<String> items) {
        mItems.clear();
        mItems.addAll(items);
        if (mCurrentItem >= mItems.size()) mCurrentItem = Math.max(0, mItems.size() - 1);
        getAdapter().notifyDataSetChanged();
        setCurrentItem(mCurrentItem);
    }

    public int getItemsCount() { return mItems.size(); }

    /**
     * The label is appended to every row here; Android-PickerView's WheelView by default draws the
     * label beside the centre row only.
     */
    public void setLabel(String label) { mLabel = label == null ? "" : label; }

    /**
     * The size is taken as sp and stored even when zero or negative; the library multiplies the
     * size by screen density and ignores values that are not positive.
     */
    public void setTextSize(float sp) { mTextSizeSp = sp; }

    /**
     * The count is used as given; the library makes an even count odd and then adds two rows, so 4
     * becomes 7 there but stays 4 here.
     */
    public void setItemsVisibleCount(int count) { mVisibleCount = count; }

    /**
     * The multiplier is stored as given; the library ignores zero and clamps other values to the
     * range 1.0 to 4.0.
     */
    public void setLineSpacingMultiplier(float multiplier) { mLineSpacingMultiplier = multiplier; }

    public void setDividerType(DividerType type) { mDividerType = type; }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) { mListener = listener; }

    public int getCurrentItem() { return mCurrentItem; }

    public void setCurrentItem(int index) {
        mCurrentItem = index;
        mLayoutManager.scrollToPositionWithOffset(index, 0);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = itemHeight();
        int pad = h * (mVisibleCount / 2);
        setPadding(0, pad, 0, pad);
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(h * mVisibleCount, MeasureSpec.EXACTLY));
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        int h = itemHeight();
        float top = getPaddingTop(), bottom = top + h;
        if (mDividerType == DividerType.RECTANGLE) {
            c.drawRect(1f, top, getWidth() - 1f, bottom, mDividerPaint);
        } else {
            c.drawLine(0f, top, getWidth(), top, mDividerPaint);
            c.drawLine(0f, bottom, getWidth(), bottom, mDividerPaint);
        }
    }

    private class TextAdapter extends Adapter<ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView tv = new TextView(parent.getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight()));
            return new ViewHolder(tv) { };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            TextView tv = (TextView) holder.itemView;
            tv.getLayoutParams().height = itemHeight();
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeSp);
            tv.setText(mItems.get(position) + mLabel);
            tv.setTextColor(position == mCurrentItem ? 0xFF2A2A2A : 0xFFA8A8A8);
            tv.setOnClickListener(v -> smoothScrollToPosition(position));
        }

        @Override
        public int getItemCount() { return mItems.size(); }
    }
}
