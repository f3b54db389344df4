/*
 * Routes refresh and page events to a View: a refresh request reloads only when pull-to-refresh is
 * enabled, and both page outcomes clear the indicator.
 */
package com.lormerio.app;

/** 下拉刷新与页面加载状态：刷新时重载页面，页面完成或失败时停止刷新指示。 */
public final class LormeRioLoadStateController {

    /** 由界面实现的刷新指示与重载操作。 */
    public interface View {
        void setRefreshing(boolean refreshing);
        void reloadPage();
    }

    private final boolean pullToRefreshEnabled;
    private final View view;

    public LormeRioLoadStateController(boolean pullToRefreshEnabled, View view) {
        if (view == null) {
            throw new IllegalArgumentException("加载状态视图不能为空");
        }
        this.pullToRefreshEnabled = pullToRefreshEnabled;
        this.view = view;
    }

    public void onRefreshRequested() {
        if (pullToRefreshEnabled) {
            view.reloadPage();
        } else {
            // With pull-to-refresh off, a gesture that still arrives only stops the indicator, so
            // it never spins with no reload behind it.
            view.setRefreshing(false);
        }
    }

    public void onPageFinished() {
        view.setRefreshing(false);
    }

    public void onPageFailed() {
        view.setRefreshing(false);
    }
}
