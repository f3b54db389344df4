/*
 * Applies the Activity window's system-bar and display-cutout setup according to a fullscreen flag
 * fixed at construction. apply always turns off decor fitting, then either hides the bars and
 * installs an insets passthrough, or shows the bars. While hidden, a swipe brings the bars back
 * only transiently. On Android P and above, apply also sets the cutout mode to match the flag.
 */
package com.lormerio.app;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * 控制系统栏显示与边缘到边缘布局：全屏时隐藏系统栏并允许内容延伸到刘海区，
 * 非全屏时显示系统栏。
 */
public final class LormeRioSystemUiController {

    private final Activity activity;
    private final boolean fullscreen;

    public LormeRioSystemUiController(Activity activity, boolean fullscreen) {
        if (activity == null) {
            throw new IllegalArgumentException("系统 UI Activity 不能为空");
        }
        this.activity = activity;
        this.fullscreen = fullscreen;
    }

    /** 将系统栏与刘海区策略应用到当前 Activity 窗口。 */
    public void apply() {
        Window window = activity.getWindow();
        // With decor fitting off the window no longer pads content for the bars, so even when the
        // bars are shown, content extends beneath them unless inner views apply the insets
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());

        if (fullscreen) {
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
            installFullscreenInsetsPassthrough(window);
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // On R and above, fullscreen uses ALWAYS, which extends into the cutout on every edge;
            // P and Q get SHORT_EDGES, the widest mode they offer. Non-fullscreen resets to
            // DEFAULT.
            attributes.layoutInDisplayCutoutMode = fullscreen
                    ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            window.setAttributes(attributes);
        }
    }

    /** 全屏时清除 decor view 的内边距，并把 insets 原样传给子视图。 */
    private void installFullscreenInsetsPassthrough(Window window) {
        View decorView = window.getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) -> {
            // Zeroing the decor padding removes any inset padding the decor view would otherwise
            // keep, while returning insets unchanged still lets child views read them.
            view.setPadding(0, 0, 0, 0);
            return insets;
        });
        // Forces a fresh insets pass so the listener takes effect now rather than on the next
        // layout change.
        ViewCompat.requestApplyInsets(decorView);
    }
}
