// Stand-in for HorizontalRefreshLayout's RefreshHeader: the view shown at an edge while it is dragged and refreshing.
package xiao.free.horizontalrefreshlayout;

import android.view.View;
import android.view.ViewGroup;

public interface RefreshHeader {
    View getView(ViewGroup container);

    /** percent: dragged distance over the header's width (1 = far enough to refresh). */
    void onDragging(float percent, View refreshHead);

    void onRefreshing(View refreshHead);
}
