/*
 * Routes the main WebView's navigation, page-load and error callbacks. Each navigation is
 * classified by the navigation policy: local error-page URLs go to the Capacitor base class,
 * in-app URLs load in this WebView and may be recorded as pending, and the rest go to the
 * navigation controller, which receives this client as its handler. Page start, finish and failure
 * events feed one load coordinator, and main-frame failures or cancelled TLS errors replace the
 * page with a locally built error page. Popup windows reuse the same URL and TLS decisions through
 * the public popup methods.
 */
package com.lormerio.app;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URI;

/**
 * LormeRio WebView 客户端。不重写 shouldInterceptRequest，加载状态交给 onPage* 回调。
 *
 * <p>URL 判定见 {@link LormeRioUrlPolicy}，加载状态见 {@link LormeRioPageLoadCoordinator}。
 */
public final class LormeRioWebViewClient extends BridgeWebViewClient implements LormeRioNavigationHandler {

    private final Bridge bridge;
    private final LormeRioUrlPolicy urlPolicy;
    private final LormeRioExternalNavigator externalNavigator;
    private final LormeRioLocalErrorUrl localErrorUrl;
    private final LormeRioPageLoadCoordinator pageLoadCoordinator;
    private final LormeRioNavigationController navigationController;
    private final LormeRioWebViewNavigationPolicy webViewNavigationPolicy;
    private final LormeRioNewWindowPolicy newWindowPolicy;
    private final LormeRioTlsErrorPolicy tlsErrorPolicy;

    /**
     * @param bridge    Capacitor Bridge
     * @param urlPolicy URL 策略
     * @param listener  页面加载状态监听
     */
    public LormeRioWebViewClient(Bridge bridge,
                                LormeRioUrlPolicy urlPolicy,
                                LormeRioExternalNavigator externalNavigator,
                                LormeRioLocalErrorUrl localErrorUrl,
                                LormeRioPageLoadListener listener,
                                boolean ignoreTlsErrors) {
        // No statement may come before the super call, so the bridge is checked inside its
        // argument; the other dependencies are checked only afterwards.
        super(requireBridge(bridge));
        if (urlPolicy == null || externalNavigator == null || localErrorUrl == null || listener == null) {
            throw new IllegalArgumentException("WebView 导航依赖不能为空");
        }
        this.bridge = bridge;
        this.urlPolicy = urlPolicy;
        this.externalNavigator = externalNavigator;
        this.localErrorUrl = localErrorUrl;
        this.pageLoadCoordinator = new LormeRioPageLoadCoordinator(listener);
        // The controller gets this client as its handler, so openExternalUri, openSystemUri and
        // showError below are the ways its decisions take effect.
        this.navigationController = new LormeRioNavigationController(urlPolicy, this);
        this.webViewNavigationPolicy = new LormeRioWebViewNavigationPolicy(urlPolicy, localErrorUrl);
        this.newWindowPolicy = new LormeRioNewWindowPolicy(urlPolicy, localErrorUrl);
        this.tlsErrorPolicy = new LormeRioTlsErrorPolicy(ignoreTlsErrors);
    }

    /**
     * 本地错误页交给 Capacitor，应用内 URL 在本 WebView 加载，其余交给导航控制器处理。
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String uri = request.getUrl().toString();
        boolean isMainFrame = request.isForMainFrame();
        LormeRioWebViewNavigationPolicy.Decision decision =
                webViewNavigationPolicy.decide(uri, isMainFrame);
        switch (decision.getRoute()) {
            case WEB_VIEW:
                // For an in-app http or https URL the Capacitor base class is asked first; if it
                // takes the navigation, nothing is tracked and true stops the WebView.
                if (isHttpOrHttpsScheme(request.getUrl().getScheme())
                        && super.shouldOverrideUrlLoading(view, request)) {
                    return true;
                }
                // Tracking is requested only for main-frame http(s) loads; returning false then
                // lets this WebView load the URL itself.
                if (decision.shouldTrackPending()) {
                    pageLoadCoordinator.trackPending(uri);
                }
                return false;
            case CAPACITOR:
                return super.shouldOverrideUrlLoading(view, request);
            case NATIVE:
            default:
                // NATIVE and any unexpected route go to the controller, whose result decides
                // whether the WebView stops loading.
                return navigationController.handle(uri, isMainFrame);
        }
    }

    /** 供 target=_blank 弹出窗口的导航判定。 */
    public boolean shouldOverridePopupNavigation(String uri, boolean mainFrame) {
        // A sub-frame navigation inside a popup goes to the controller as a sub-frame navigation,
        // and the controller's answer is returned.
        if (!mainFrame) {
            // Sub-frame navigations skip the new-window policy entirely.
            return navigationController.handle(uri, false);
        }
        LormeRioNewWindowPolicy.Decision decision = newWindowPolicy.decide(uri);
        switch (decision.getAction()) {
            case LOAD_IN_POPUP:
                return false;
            case HANDLE_SYSTEM_URI:
                // The controller's result is ignored here; the popup load is blocked whether or
                // not the system URI was opened.
                navigationController.handle(uri, true);
                return true;
            default:
                // Any other action blocks the popup load.
                return true;
        }
    }

    /** 对 popup 与主 WebView 使用同一 TLS 错误策略。 */
    public boolean shouldProceedPopupTlsError() {
        return tlsErrorPolicy.decide() == LormeRioTlsErrorPolicy.Action.PROCEED;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageLoadCoordinator.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Finish callbacks reported before progress reaches 100 are ignored, so the coordinator
        // hears of a finish only once the WebView reports loading complete.
        if (view.getProgress() == 100) {
            pageLoadCoordinator.onPageFinished(url);
        }
    }

    /**
     * 子资源失败不换页；主框架失败时按错误码加载内置错误页。错误页自身失败只通知加载失败。
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // A failed image, script or sub-frame leaves the current page in place.
        if (!request.isForMainFrame()) {
            return;
        }
        String failingUrl = request.getUrl().toString();
        // When the error page itself fails, the coordinator is told but no further error page is
        // loaded, which would otherwise loop.
        if (localErrorUrl.isLocalUrl(failingUrl)) {
            pageLoadCoordinator.onPageFailed(failingUrl);
            return;
        }
        // The coordinator decides whether this failure counts; only then is the platform error
        // code mapped by classify to an error page.
        if (pageLoadCoordinator.onPageFailed(failingUrl)) {
            loadErrorPage(LormeRioNetworkErrorPolicy.classify(error.getErrorCode()));
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // 不整页换页，交由基类处理。
    }

    /**
     * HTTPS 证书错误默认取消；仅在 TLS 策略允许时继续加载。
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Proceeding returns at once, so neither the base class nor the coordinator sees the
        // error.
        if (tlsErrorPolicy.decide() == LormeRioTlsErrorPolicy.Action.PROCEED) {
            handler.proceed();
            return;
        }
        // Cancel runs before the base class is called.
        handler.cancel();
        super.onReceivedSslError(view, handler, error);
        String failingUrl = error.getUrl();
        // The && chain short-circuits: for example, a TLS error on a URL that is not the
        // coordinator's current page is cancelled silently, and onPageFailed is never called for
        // it.
        if (localErrorUrl.isLocalUrl(failingUrl)) {
            pageLoadCoordinator.onPageFailed(failingUrl);
        } else if (pageLoadCoordinator.matchesCurrent(failingUrl)
                && urlPolicy.evaluate(failingUrl).getAction() == LormeRioUrlPolicy.Action.IN_APP
                && pageLoadCoordinator.onPageFailed(failingUrl)) {
            loadErrorPage(LormeRioErrorCode.SERVER);
        }
    }

    @Override
    public boolean openExternalUri(URI uri) {
        return externalNavigator.openExternalUri(uri);
    }

    @Override
    public boolean openSystemUri(URI uri) {
        return externalNavigator.openSystemUri(uri);
    }

    /** 直接呈现指定错误页。 */
    @Override
    public void showError(LormeRioErrorCode code) {
        // The WebView's current URL is reported as failed first; the coordinator's answer is
        // ignored, so the error page loads unconditionally.
        pageLoadCoordinator.onPageFailed(bridge.getWebView().getUrl());
        loadErrorPage(code);
    }

    /** 清除页面加载监听。 */
    public void clearPageLoadListener() {
        pageLoadCoordinator.clear();
    }

    /** 在主 WebView 加载本地错误页。 */
    private void loadErrorPage(LormeRioErrorCode code) {
        // Loads into the bridge's WebView rather than the view passed to a callback, so a popup's
        // failure still targets the main WebView.
        bridge.getWebView().loadUrl(localErrorUrl.build(code));
    }

    private static boolean isHttpOrHttpsScheme(String scheme) {
        // Comparison ignores case, so "HTTPS" also passes; a null scheme returns false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static Bridge requireBridge(Bridge bridge) {
        if (bridge == null) {
            throw new IllegalArgumentException("Capacitor Bridge 不能为空");
        }
        return bridge;
    }
}
