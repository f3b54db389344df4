/*
 * Scans history URLs backwards from the current index and answers whether going back would reach a
 * real in-app page. It uses LormeRioLocalErrorUrl to skip the error page and LormeRioUrlPolicy to
 * keep only IN_APP URLs.
 */
package com.lormerio.app;

import java.util.List;

/** 判断 WebView 历史中是否有值得返回的页面。 */
public final class LormeRioHistoryPolicy {

    private final LormeRioLocalErrorUrl localErrorUrl;
    private final LormeRioUrlPolicy urlPolicy;

    public LormeRioHistoryPolicy(LormeRioLocalErrorUrl localErrorUrl, LormeRioUrlPolicy urlPolicy) {
        if (localErrorUrl == null || urlPolicy == null) {
            throw new IllegalArgumentException("历史策略依赖不能为空");
        }
        this.localErrorUrl = localErrorUrl;
        this.urlPolicy = urlPolicy;
    }

    /** 当前位置之前存在有意义的条目时返回 true；空条目、错误页、空白页和非应用内 URL 不算。 */
    public boolean hasMeaningfulBack(List<String> urls, int currentIndex) {
        // Index 0 has nothing behind it, and an index outside the list yields false rather than an
        // exception.
        if (urls == null || currentIndex <= 0 || currentIndex >= urls.size()) {
            return false;
        }
        for (int index = currentIndex - 1; index >= 0; index--) {
            if (isMeaningful(urls.get(index))) {
                return true;
            }
        }
        return false;
    }

    private boolean isMeaningful(String url) {
        return url != null
                && !localErrorUrl.isLocalUrl(url)
                && !"about:blank".equalsIgnoreCase(url)
                && urlPolicy.evaluate(url).getAction() == LormeRioUrlPolicy.Action.IN_APP;
    }
}
