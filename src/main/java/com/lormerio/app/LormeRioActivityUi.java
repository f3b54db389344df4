/*
 * Wraps the bridge's WebView in a SwipeRefreshLayout that takes the WebView's old place in its
 * CoordinatorLayout parent, and joins page-load events and pull gestures to a
 * LormeRioLoadStateController. The controller gets this object as its View and calls back into
 * setRefreshing and reloadPage. attach must run while the WebView is still a direct child of the
 * CoordinatorLayout. The private constructor wires the refresh callbacks, and cleanup detaches
 * them. The CoordinatorLayout root is also handed out as the popup container.
 */
package com.lormerio.app;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** 为 Capacitor WebView 附加下拉刷新与独立加载控制。 */
public final class LormeRioActivityUi implements LormeRioLoadStateController.View, LormeRioPageLoadListener {

    private final WebView webView;
    private final SwipeRefreshLayout refreshLayout;
    private final ViewGroup contentRoot;
    private final LormeRioLoadStateController loadStateController;

    /** 将 WebView 包裹进下拉刷新布局，并保留其原有位置与布局参数。 */
    public static LormeRioActivityUi attach(Activity activity, WebView webView, LormeRioConfig config) {
        if (activity == null || webView == null || config == null) {
            throw new IllegalArgumentException("Activity UI 依赖不能为空");
        }
        // The cast below depends on this check, so any other parent throws before the view tree is
        // changed.
        if (!(webView.getParent() instanceof CoordinatorLayout)) {
            throw new IllegalStateException("Capacitor WebView 必须位于 CoordinatorLayout 中");
        }

        CoordinatorLayout existingRoot = (CoordinatorLayout) webView.getParent();
        // Index and params are read before removeView, because after removal indexOfChild would no
        // longer find the WebView and its slot would be lost.
        int webViewIndex = existingRoot.indexOfChild(webView);
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        existingRoot.removeView(webView);

        SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(activity);
        refreshLayout.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams webViewParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        // The WebView fills the refresh layout, while the refresh layout takes over the WebView's
        // old params in the parent.
        refreshLayout.addView(webView, webViewParams);
        existingRoot.addView(refreshLayout, webViewIndex);
        return new LormeRioActivityUi(webView, refreshLayout, existingRoot, config);
    }

    /** 弹窗容器。 */
    public ViewGroup getPopupContainer() {
        return contentRoot;
    }

    private LormeRioActivityUi(
        WebView webView,
        SwipeRefreshLayout refreshLayout,
        ViewGroup contentRoot,
        LormeRioConfig config
    ) {
        this.webView = webView;
        this.refreshLayout = refreshLayout;
        this.contentRoot = contentRoot;
        // The same pull-to-refresh flag goes to the controller and to setEnabled below, so both
        // agree on whether refresh is allowed.
        this.loadStateController = new LormeRioLoadStateController(
            config.isEnablePullToRefresh(),
            this
        );

        refreshLayout.setEnabled(config.isEnablePullToRefresh());
        // Returning true while the page can still scroll up keeps a pull gesture from starting a
        // refresh until the WebView is at its top.
        refreshLayout.setOnChildScrollUpCallback((parent, child) -> webView.canScrollVertically(-1));
        refreshLayout.setOnRefreshListener(loadStateController::onRefreshRequested);
    }

    @Override
    public void onPageFinished() {
        loadStateController.onPageFinished();
    }

    @Override
    public void onPageFailed() {
        loadStateController.onPageFailed();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Gated on isEnabled, so a disabled layout shows no spinner whatever the controller asks.
        refreshLayout.setRefreshing(refreshLayout.isEnabled() && refreshing);
    }

    /** 重载页面。 */
    @Override
    public void reloadPage() {
        // The spinner is shown directly before the reload starts.
        refreshLayout.setRefreshing(true);
        webView.reload();
    }

    /** 清理资源。 */
    public void cleanup() {
        // Clearing the listeners stops the layout from calling into the controller or the WebView
        // after the activity is destroyed.
        refreshLayout.setOnRefreshListener(null);
        refreshLayout.setOnChildScrollUpCallback(null);
        refreshLayout.setRefreshing(false);
    }
}
