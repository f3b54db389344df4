/*
 * Filters WebView load callbacks so the listener hears at most one finish-or-fail per tracked
 * main-frame URL. onPageStarted or trackPending records the URL and arms the active flag.
 * onPageFinished and onPageFailed fire only while armed and for a URL the tracker matches, then
 * disarm, so a late callback from an earlier page or a repeat for the same load is dropped and
 * returns false.
 */
package com.lormerio.app;

/**
 * 只响应当前主框架 URL 的完成或失败回调，忽略旧页面迟到的 finished/error 回调。
 */
public final class LormeRioPageLoadCoordinator {

    private final LormeRioTopLevelUrlTracker urlTracker = new LormeRioTopLevelUrlTracker();
    private LormeRioPageLoadListener listener;
    private boolean active;

    public LormeRioPageLoadCoordinator(LormeRioPageLoadListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("页面加载监听器不能为空");
        }
        this.listener = listener;
    }

    public void onPageStarted(String url) {
        if (listener == null) {
            return;
        }
        urlTracker.track(url);
        active = true;
    }

    /** 记录已批准但尚未真正提交的目标。 */
    public void trackPending(String url) {
        if (listener != null) {
            urlTracker.track(url);
            active = true;
        }
    }

    public boolean matchesCurrent(String url) {
        return listener != null && urlTracker.matches(url);
    }

    public boolean onPageFinished(String url) {
        if (listener == null || !active || !urlTracker.matches(url)) {
            return false;
        }
        active = false;
        listener.onPageFinished();
        return true;
    }

    /** 失败回调同样只接受当前主框架。 */
    public boolean onPageFailed(String url) {
        if (listener == null || !active || !urlTracker.matches(url)) {
            return false;
        }
        active = false;
        listener.onPageFailed();
        return true;
    }

    public void clear() {
        urlTracker.clear();
        active = false;
        // Nulling the listener makes every method inert from here on, because nothing sets it
        // again.
        listener = null;
    }
}
