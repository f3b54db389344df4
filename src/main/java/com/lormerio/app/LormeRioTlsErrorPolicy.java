/*
 * Turns the ignore-TLS-errors setting into a fixed action: PROCEED when set, otherwise CANCEL; the
 * error itself never affects the result.
 */
package com.lormerio.app;

/**
 * 根据配置决定 TLS 错误是放行还是取消。
 */
public final class LormeRioTlsErrorPolicy {

    private final boolean ignoreTlsErrors;

    public LormeRioTlsErrorPolicy(boolean ignoreTlsErrors) {
        this.ignoreTlsErrors = ignoreTlsErrors;
    }

    public Action decide() {
        if (ignoreTlsErrors) {
            return Action.PROCEED;
        }
        return Action.CANCEL;
    }

    public enum Action {
        PROCEED,
        CANCEL
    }
}
