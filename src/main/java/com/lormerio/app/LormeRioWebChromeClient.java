/*
 * Extends the Capacitor bridge chrome client to host at most one popup WebView for new-window
 * requests from the main WebView. onCreateWindow builds a hidden, detached popup and arms a
 * 30-second timeout. Its PopupWebViewClient sends navigation and TLS decisions to the main client
 * and resource requests to the bridge's local server. The popup is attached and shown only when a
 * page start passes a second policy check. Blocked navigation, main-frame errors, renderer loss,
 * timeout, back-out and destroyAllPopups all end in closePopup, which clears activePopup and tears
 * down the WebView.
 */
package com.lormerio.app;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * 在 Capacitor 的 BridgeWebChromeClient 之上接管 popup 创建。popup WebView 的导航和
 * TLS 决策复用主 WebViewClient，拦截在创建后即安装。
 */
public final class LormeRioWebChromeClient extends BridgeWebChromeClient {

    /**
     * A created popup must reach an approved page start within this time, or timeoutTask closes it
     * without ever showing it.
     */
    private static final long EMPTY_POPUP_TIMEOUT_MILLIS = 30_000L;

    private final Bridge bridge;
    private final LormeRioWebViewClient navigationClient;
    private final ViewGroup popupContainer;
    private final Handler mainHandler;
    /**
     * The single live popup, or null; callbacks compare their WebView against it so events from an
     * already closed popup are ignored.
     */
    private PopupSession activePopup;
    /**
     * Set by destroyAllPopups and never cleared; from then on onCreateWindow refuses every
     * request.
     */
    private boolean destroyed;

    public LormeRioWebChromeClient(Bridge bridge, LormeRioWebViewClient navigationClient, ViewGroup popupContainer) {
        super(requireBridge(bridge));
        if (navigationClient == null || popupContainer == null) {
            throw new IllegalArgumentException("新窗口导航客户端和根容器不能为空");
        }
        this.bridge = bridge;
        this.navigationClient = navigationClient;
        this.popupContainer = popupContainer;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onCreateWindow(
            WebView parent, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // 只接受主 WebView 发起且携带 WebViewTransport 的新窗口请求。
        if (destroyed || parent == null || parent != bridge.getWebView()
                || resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
            return false;
        }

        // Only one popup exists at a time: a new request destroys the current one first, even if
        // it is already shown.
        PopupSession replacedPopup = activePopup;
        if (replacedPopup != null) {
            closePopup(replacedPopup.webView);
        }

        WebView popupWebView = null;
        PopupSession session = null;
        try {
            // The popup starts detached; only showPopupForApprovedPage adds it to popupContainer.
            popupWebView = new WebView(parent.getContext());
            configurePopupSettings(parent, popupWebView);
            popupWebView.setWebViewClient(new PopupWebViewClient(this));
            popupWebView.setWebChromeClient(this);
            session = new PopupSession(popupWebView);
            // The session is registered before the timeout is posted, so both the timeout and
            // closePopup can find it.
            activePopup = session;
            if (!mainHandler.postDelayed(session.timeoutTask, EMPTY_POPUP_TIMEOUT_MILLIS)) {
                // 无法安排超时任务时不安装浮层。
                closePopup(popupWebView);
                return false;
            }
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            // Handing the WebView to the transport and sending resultMsg is how WebView learns
            // which view receives the new window; returning true tells WebView that this message
            // is sent.
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            // 创建失败时清理已分配的 popup WebView 并拒绝新窗口。
            if (session != null && activePopup == session) {
                // Once the session is registered, closePopup also clears activePopup and the
                // timeout; otherwise only the bare WebView, possibly null, is destroyed.
                closePopup(popupWebView);
            } else {
                destroyPopupWebView(popupWebView);
            }
            return false;
        }
    }

    @Override
    public void onCloseWindow(WebView window) {
        // closePopup returns false for any WebView other than the active popup, so other close
        // requests fall through to the bridge's handling.
        if (!closePopup(window)) {
            super.onCloseWindow(window);
        }
    }

    /** 只处理 popup 的返回操作；没有 popup 时返回 false。 */
    public boolean handleBackPressed() {
        PopupSession session = activePopup;
        if (session == null) {
            return false;
        }
        // Back walks the popup's own history and closes the popup once none is left; true is
        // returned either way because the popup consumed the press.
        try {
            if (session.webView.canGoBack()) {
                session.webView.goBack();
            } else {
                closePopup(session.webView);
            }
        } catch (RuntimeException | LinkageError ignored) {
            closePopup(session.webView);
        }
        return true;
    }

    public void pausePopup() {
        PopupSession session = activePopup;
        if (session != null) {
            // A popup that throws on pause or resume is treated as broken and closed rather than
            // left in an unknown state.
            try {
                session.webView.onPause();
            } catch (RuntimeException | LinkageError ignored) {
                closePopup(session.webView);
            }
        }
    }

    public void resumePopup() {
        PopupSession session = activePopup;
        if (session != null) {
            try {
                session.webView.onResume();
            } catch (RuntimeException | LinkageError ignored) {
                closePopup(session.webView);
            }
        }
    }

    public void destroyAllPopups() {
        // Marking destroyed first makes onCreateWindow reject any request arriving after teardown.
        destroyed = true;
        PopupSession session = activePopup;
        if (session != null) {
            closePopup(session.webView);
        }
    }

    /** popup 继承主 WebView 的兼容设置，但不继承文件或内容 provider 入口。 */
    private static void configurePopupSettings(WebView parent, WebView popup) {
        WebSettings parentSettings = parent.getSettings();
        WebSettings popupSettings = popup.getSettings();
        // These settings copy the parent's values at the moment of creation, so later changes to
        // the main WebView do not reach an existing popup; geolocation and multiple-window support
        // are forced on regardless.
        popupSettings.setJavaScriptEnabled(parentSettings.getJavaScriptEnabled());
        popupSettings.setDomStorageEnabled(parentSettings.getDomStorageEnabled());
        popupSettings.setGeolocationEnabled(true);
        popupSettings.setMediaPlaybackRequiresUserGesture(
                parentSettings.getMediaPlaybackRequiresUserGesture());
        popupSettings.setJavaScriptCanOpenWindowsAutomatically(
                parentSettings.getJavaScriptCanOpenWindowsAutomatically());
        popupSettings.setMixedContentMode(parentSettings.getMixedContentMode());
        popupSettings.setUserAgentString(parentSettings.getUserAgentString());
        popupSettings.setDisplayZoomControls(parentSettings.getDisplayZoomControls());
        popupSettings.setSupportMultipleWindows(true);

        popupSettings.setAllowFileAccess(false);
        popupSettings.setAllowContentAccess(false);
        popupSettings.setAllowFileAccessFromFileURLs(false);
        popupSettings.setAllowUniversalAccessFromFileURLs(false);

        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookie acceptance is set per WebView, so the parent's choice is copied
        // explicitly.
        cookieManager.setAcceptThirdPartyCookies(
                popup, cookieManager.acceptThirdPartyCookies(parent));
        popup.setFocusable(true);
        popup.setFocusableInTouchMode(true);
    }

    /** popup 的主框架 URL 独立追踪，旧页面的错误不会关闭新页面。 */
    private void trackPopupMainFrame(WebView webView, String url) {
        PopupSession session = activePopup;
        // A WebView that is no longer the active popup is ignored, so callbacks from a closed
        // popup cannot touch the current session.
        if (session != null && session.webView == webView) {
            session.topLevelUrlTracker.track(url);
        }
    }

    private boolean isCurrentPopupMainFrame(WebView webView, String url) {
        PopupSession session = activePopup;
        return session != null && session.webView == webView
                && session.topLevelUrlTracker.matches(url);
    }

    private void showPopupForApprovedPage(WebView webView, String url) {
        PopupSession session = activePopup;
        // about:blank is skipped, so an empty popup stays hidden and its timeout keeps running
        // until a real page starts.
        if (session == null || session.webView != webView || "about:blank".equalsIgnoreCase(url)) {
            return;
        }
        try {
            // Re-checks the started URL with the main-frame policy; a blocked result closes the
            // popup before it is ever attached or shown.
            if (navigationClient.shouldOverridePopupNavigation(url, true)) {
                closePopup(webView);
                return;
            }
            // The attached flag keeps repeated page starts from adding the same view twice, which
            // addView would reject because the view already has a parent.
            if (!session.attached) {
                popupContainer.addView(webView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                session.attached = true;
            }
            // Cancelling the timeout here means it only closes popups that never reach an approved
            // page.
            mainHandler.removeCallbacks(session.timeoutTask);
            webView.setVisibility(View.VISIBLE);
            webView.bringToFront();
            webView.requestFocus();
        } catch (RuntimeException | LinkageError ignored) {
            // 最终 URL 无法复核或浮层附着失败时，会话必须关闭，不能继续展示未知页面。
            closePopup(webView);
        }
    }

    private boolean closePopup(WebView webView) {
        PopupSession session = activePopup;
        if (session == null || session.webView != webView) {
            return false;
        }

        // activePopup is cleared first, so callbacks fired during teardown find no session and
        // closePopup returns false for them.
        activePopup = null;
        mainHandler.removeCallbacks(session.timeoutTask);
        session.topLevelUrlTracker.clear();
        destroyPopupWebView(webView);
        return true;
    }

    /** 分步清理 popup WebView，某一步失败不阻止后续步骤。 */
    private void destroyPopupWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        try {
            webView.stopLoading();
        } catch (RuntimeException | LinkageError ignored) {
        }
        ViewParent parent = webView.getParent();
        try {
            if (parent == popupContainer) {
                popupContainer.removeView(webView);
            } else if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            // Clearing both clients stops the dying WebView from calling back into this object.
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeAllViews();
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            webView.destroy();
        } catch (RuntimeException | LinkageError ignored) {
            // WebView 已处于非法状态时忽略销毁异常。
        }
    }

    private static Bridge requireBridge(Bridge bridge) {
        if (bridge == null) {
            throw new IllegalArgumentException("Capacitor Bridge 不能为空");
        }
        return bridge;
    }

    private static final class PopupWebViewClient extends WebViewClient {

        private final LormeRioWebChromeClient owner;

        private PopupWebViewClient(LormeRioWebChromeClient owner) {
            this.owner = owner;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // A blocked sub-frame navigation is only cancelled; closing the whole popup happens
            // only for a blocked main-frame navigation.
            boolean mainFrame = request.isForMainFrame();
            String rawUrl = request.getUrl().toString();
            boolean blocked;
            try {
                blocked = owner.navigationClient.shouldOverridePopupNavigation(rawUrl, mainFrame);
            } catch (RuntimeException | LinkageError ignored) {
                blocked = true;
            }
            // 只记录策略放行的主框架 URL。
            if (!blocked && mainFrame) {
                owner.trackPopupMainFrame(webView, rawUrl);
            }
            if (blocked && mainFrame) {
                owner.closePopup(webView);
            }
            return blocked;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String rawUrl) {
            boolean blocked;
            try {
                blocked = owner.navigationClient.shouldOverridePopupNavigation(rawUrl, true);
            } catch (RuntimeException | LinkageError ignored) {
                blocked = true;
            }
            if (!blocked) {
                owner.trackPopupMainFrame(webView, rawUrl);
            }
            if (blocked) {
                owner.closePopup(webView);
            }
            return blocked;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            try {
                // Lets the bridge's local server answer requests from the popup; a null result
                // lets WebView load the resource itself.
                return owner.bridge.getLocalServer().shouldInterceptRequest(request);
            } catch (RuntimeException | LinkageError ignored) {
                // 本地服务器处理失败时交回 WebView 默认加载。
                return null;
            }
        }

        @Override
        public void onPageStarted(WebView webView, String rawUrl, Bitmap favicon) {
            // 记录主框架 URL，并在复核通过后显示浮层。
            owner.trackPopupMainFrame(webView, rawUrl);
            owner.showPopupForApprovedPage(webView, rawUrl);
        }

        @Override
        public void onReceivedError(
                WebView webView, WebResourceRequest request, WebResourceError error) {
            // 当前 popup 主框架加载失败时关闭浮层。
            if (request.isForMainFrame()
                    && owner.isCurrentPopupMainFrame(webView, request.getUrl().toString())) {
                owner.closePopup(webView);
            }
        }

        @Override
        public void onReceivedSslError(
                WebView webView, SslErrorHandler handler, SslError error) {
            // The TLS choice comes from the main client, so the popup proceeds or cancels exactly
            // as that client decides.
            if (owner.navigationClient.shouldProceedPopupTlsError()) {
                handler.proceed();
                return;
            }
            handler.cancel();
            // 只有错误仍匹配当前主框架时才关闭会话。
            if (owner.isCurrentPopupMainFrame(webView, error.getUrl())) {
                owner.closePopup(webView);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            // Returning true reports the renderer loss as handled, so the app process is not
            // killed; only the popup is destroyed, and closePopup ignores a WebView that is not
            // the active popup.
            owner.closePopup(webView);
            return true;
        }
    }

    private final class PopupSession {

        private final WebView webView;
        private final Runnable timeoutTask;
        /**
         * A new tracker per session means URLs tracked by an earlier popup never match events from
         * this one.
         */
        private final LormeRioTopLevelUrlTracker topLevelUrlTracker =
                new LormeRioTopLevelUrlTracker();
        private boolean attached;

        private PopupSession(WebView webView) {
            this.webView = webView;
            // The task captures this WebView, so if it ever fires after another popup has replaced
            // this one, closePopup sees a different WebView and does nothing.
            timeoutTask = () -> closePopup(webView);
        }
    }
}
