// Stand-in for HorizontalRefreshLayout's RefreshCallBack: told when a left or right refresh starts.
package xiao.free.horizontalrefreshlayout;

public interface RefreshCallBack {
    void onLeftRefreshing();

    void onRightRefreshing();
}
