/*
 * Holds one URL; track replaces it, clear forgets it, and matches needs exact string equality, so
 * even a case difference fails.
 */
package com.lormerio.app;

/** 记录当前主框架 URL，用于辨认旧页面迟到的回调。 */
public final class LormeRioTopLevelUrlTracker {

    private String currentUrl;

    public void track(String url) {
        currentUrl = url;
    }

    /** 只有与当前记录完全相同的 URL 才匹配；未记录或已清除时不匹配任何 URL。 */
    public boolean matches(String url) {
        return url != null && url.equals(currentUrl);
    }

    public void clear() {
        currentUrl = null;
    }
}
