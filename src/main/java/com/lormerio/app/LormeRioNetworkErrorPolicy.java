/*
 * Maps WebViewClient error codes onto error-page categories.
 */
package com.lormerio.app;

import android.webkit.WebViewClient;

/** 将 WebViewClient 的 ERROR_* 错误码归类为错误页类别。 */
public final class LormeRioNetworkErrorPolicy {

    private LormeRioNetworkErrorPolicy() {
    }

    public static LormeRioErrorCode classify(int errorCode) {
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_IO:
                return LormeRioErrorCode.NETWORK;
            case WebViewClient.ERROR_TIMEOUT:
                return LormeRioErrorCode.TIMEOUT;
            default:
                // Every other code, such as ERROR_FAILED_SSL_HANDSHAKE, counts as SERVER; classify
                // never returns CONFIG or BLOCKED.
                return LormeRioErrorCode.SERVER;
        }
    }
}
