/*
 * Receives the finished or failed outcome of a filtered page load.
 */
package com.lormerio.app;

/** 页面加载监听器，区分正常完成和失败。 */
public interface LormeRioPageLoadListener {
    void onPageFinished();
    void onPageFailed();
}
