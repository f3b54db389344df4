/*
 * Maps a URL requested for a new window to one of three popup actions. decide first asks the
 * local-URL check, which goes straight to loading in the popup. Otherwise it runs the shared URL
 * policy and translates its action: in-app becomes a popup load, system intent becomes system URI
 * handling, and every other outcome becomes a block. Both collaborators are required at
 * construction and are never replaced.
 */
package com.lormerio.app;

/**
 * 新窗口请求的处理策略：本地入口直接在 popup 中加载，其他 URL 按 {@link LormeRioUrlPolicy}
 * 的判定映射为 popup 加载、系统 URI 处理或拦截。
 */
public final class LormeRioNewWindowPolicy {

    private final LormeRioUrlPolicy urlPolicy;
    private final LormeRioLocalErrorUrl localErrorUrl;

    public LormeRioNewWindowPolicy(LormeRioUrlPolicy urlPolicy, LormeRioLocalErrorUrl localErrorUrl) {
        if (urlPolicy == null || localErrorUrl == null) {
            throw new IllegalArgumentException("新窗口策略依赖不能为空");
        }
        this.urlPolicy = urlPolicy;
        this.localErrorUrl = localErrorUrl;
    }

    /** 返回对新窗口 URL 的唯一处理动作。 */
    public Decision decide(String rawUrl) {
        if (localErrorUrl.isLocalUrl(rawUrl)) {
            // 本地入口只能是应用资源，不得借新窗口进入系统 Intent 或其他协议。
            return new Decision(Action.LOAD_IN_POPUP);
        }
        LormeRioUrlPolicy.Decision decision = urlPolicy.evaluate(rawUrl);
        switch (decision.getAction()) {
            case IN_APP:
                return new Decision(Action.LOAD_IN_POPUP);
            case SYSTEM_INTENT:
                return new Decision(Action.HANDLE_SYSTEM_URI);
            // Covers BLOCKED and EXTERNAL_BROWSER alike, so a URL the policy marks for an outside
            // browser is refused here rather than opened.
            default:
                return new Decision(Action.BLOCK);
        }
    }

    public enum Action {
        LOAD_IN_POPUP,
        HANDLE_SYSTEM_URI,
        BLOCK
    }

    /** 新窗口决策结果。 */
    public static final class Decision {

        private final Action action;

        private Decision(Action action) {
            this.action = action;
        }

        public Action getAction() {
            return action;
        }
    }
}
