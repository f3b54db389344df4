/*
 * Callback side of LormeRioNavigationController, which calls these methods and ignores the
 * booleans they return.
 */
package com.lormerio.app;

import java.net.URI;

/** 导航控制器的执行端：打开外部或系统 URI，或展示错误页。 */
public interface LormeRioNavigationHandler {
    boolean openExternalUri(URI uri);
    boolean openSystemUri(URI uri);
    void showError(LormeRioErrorCode code);
}
