/*
 * Keeps the app's local base URL, builds error URLs by appending the page path and a code, and
 * recognizes those URLs again by origin and path.
 */
package com.lormerio.app;

import java.net.URI;
import java.net.URISyntaxException;

/** 构造与识别由 Capacitor 本地服务器提供的内置错误页 URL。 */
public final class LormeRioLocalErrorUrl {

    /** Served from src/main/assets/public by the Bridge's local server. */
    private static final String ERROR_PAGE_PATH = "/lormerio-error.html";

    private final String localUrl;
    private final URI localUri;

    public LormeRioLocalErrorUrl(String localUrl) {
        if (localUrl == null || localUrl.isEmpty()) {
            throw new IllegalArgumentException("本地 URL 不能为空");
        }
        this.localUrl = localUrl;
        this.localUri = URI.create(localUrl);
    }

    /** 返回指定错误码的错误页 URL。 */
    public String build(LormeRioErrorCode code) {
        return localUrl + ERROR_PAGE_PATH + "?code=" + code.name();
    }

    /** 是否为本地错误页（任意错误码）；应用的其他页面与其他来源都不是。 */
    public boolean isLocalUrl(String rawUrl) {
        if (rawUrl == null) {
            return false;
        }
        URI uri;
        try {
            uri = new URI(rawUrl);
        } catch (URISyntaxException ignored) {
            return false;
        }
        return localUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && localUri.getHost().equalsIgnoreCase(uri.getHost())
                && localUri.getPort() == uri.getPort()
                && ERROR_PAGE_PATH.equals(uri.getPath());
    }
}
