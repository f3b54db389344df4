/*
 * Decides where a main-WebView navigation goes and whether its URL should be recorded as pending.
 * The local error-page check comes first, then the URL policy: anything it does not rate IN_APP
 * goes native, and in-app URLs stay in the WebView. Each decision is a new immutable Decision.
 */
package com.lormerio.app;

import java.net.URI;

/**
 * 主 WebView 的导航路由判定。
 *
 * <p>本地错误页交给 Capacitor 基类；应用内 URL 留在 WebView；其余交给原生导航处理。</p>
 */
public final class LormeRioWebViewNavigationPolicy {

    /** 导航路由。 */
    public enum Route {
        CAPACITOR,
        WEB_VIEW,
        NATIVE
    }

    /** 对应平台回调的明确决定。 */
    public static final class Decision {
        private final Route route;
        /**
         * True only for WEB_VIEW decisions; CAPACITOR and NATIVE are always built with false.
         */
        private final boolean trackPending;

        private Decision(Route route, boolean trackPending) {
            this.route = route;
            this.trackPending = trackPending;
        }

        public Route getRoute() {
            return route;
        }

        public boolean shouldTrackPending() {
            return trackPending;
        }
    }

    private final LormeRioUrlPolicy urlPolicy;
    private final LormeRioLocalErrorUrl localErrorUrl;

    public LormeRioWebViewNavigationPolicy(LormeRioUrlPolicy urlPolicy, LormeRioLocalErrorUrl localErrorUrl) {
        if (urlPolicy == null || localErrorUrl == null) {
            throw new IllegalArgumentException("WebView 导航分派依赖不能为空");
        }
        this.urlPolicy = urlPolicy;
        this.localErrorUrl = localErrorUrl;
    }

    public Decision decide(String uri, boolean mainFrame) {
        // Checked before the URL policy, so the error page always goes to Capacitor however the
        // policy would rate it.
        if (localErrorUrl.isLocalUrl(uri)) {
            return new Decision(Route.CAPACITOR, false);
        }
        LormeRioUrlPolicy.Decision urlDecision = urlPolicy.evaluate(uri);
        if (urlDecision.getAction() != LormeRioUrlPolicy.Action.IN_APP) {
            return new Decision(Route.NATIVE, false);
        }
        // A main-frame in-app https URL gives WEB_VIEW with tracking; the same URL in a sub-frame,
        // or an in-app URL with another scheme, gives WEB_VIEW without it.
        boolean shouldTrack = mainFrame && isRemoteWebUri(urlDecision.getUri());
        return new Decision(Route.WEB_VIEW, shouldTrack);
    }

    private static boolean isRemoteWebUri(URI uri) {
        // A null URI or one without a scheme, such as a relative reference, never counts as
        // remote.
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        return "https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme());
    }
}
