package com.lormerio.app;

/** 按 {@link LormeRioUrlPolicy} 的判定分派 WebView 不自行加载的 URL。 */
public final class LormeRioNavigationController {

    private final LormeRioUrlPolicy urlPolicy;
    private final LormeRioNavigationHandler handler;

    public LormeRioNavigationController(LormeRioUrlPolicy urlPolicy, LormeRioNavigationHandler handler) {
        if (urlPolicy == null || handler == null) {
            throw new IllegalArgumentException("导航控制器依赖不能为空");
        }
        this.urlPolicy = urlPolicy;
        this.handler = handler;
    }

    /** 返回 true 表示 WebView 不得自行加载该 URL。 */
    public boolean handle(String uri, boolean mainFrame) {
        LormeRioUrlPolicy.Decision decision = urlPolicy.evaluate(uri);
        if (decision.getAction() == LormeRioUrlPolicy.Action.IN_APP) {
            return false;
        }
        // A sub-frame never opens another app or replaces the page; its load is only refused.
        if (!mainFrame) {
            return true;
        }
        switch (decision.getAction()) {
            case SYSTEM_INTENT:
                handler.openSystemUri(decision.getUri());
                return true;
            case EXTERNAL_BROWSER:
                handler.openExternalUri(decision.getUri());
                return true;
            default:
                handler.showError(LormeRioErrorCode.BLOCKED);
                return true;
        }
    }
}
