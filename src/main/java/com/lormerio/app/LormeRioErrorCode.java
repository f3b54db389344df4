/*
 * Error-page categories; build sends each name as the code query value.
 */
package com.lormerio.app;

/** 本地错误页展示的错误类别。 */
public enum LormeRioErrorCode {
    CONFIG,
    NETWORK,
    TIMEOUT,
    SERVER,
    BLOCKED
}
