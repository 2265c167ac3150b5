// Stand-in for HorizontalRefreshLayout's LoadingRefreshHeader: a spinner that shows while dragging and refreshing.
package xiao.free.horizontalrefreshlayout.refreshhead;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import xiao.free.horizontalrefreshlayout.RefreshHeader;

public class LoadingRefreshHeader implements RefreshHeader {
    private final Context context;

    public LoadingRefreshHeader(Context context) {
        this.context = context;
    }

    @Override
    public View getView(ViewGroup container) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());
        FrameLayout head = new FrameLayout(context);
        head.setLayoutParams(new ViewGroup.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
        ProgressBar bar = new ProgressBar(context);
        head.addView(bar, new FrameLayout.LayoutParams(size / 2, size / 2, Gravity.CENTER));
        return head;
    }

    @Override
    public void onDragging(float percent, View refreshHead) {
        refreshHead.setAlpha(Math.min(1f, percent));
    }

    @Override
    public void onRefreshing(View refreshHead) {
        refreshHead.setAlpha(1f);
    }
}
