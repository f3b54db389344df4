/*
 * Starts MainActivity through LormeRioTestHost and checks what the shell sets up from its
 * resources: the first load and view tree, the requested orientation, the CONFIG error page on a
 * bad setting, and the window with and without fullscreen.
 */
package com.lormerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 启动与设置：启动、方向与配置错误、全屏。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheAppInsideTheRefreshLayoutWithLormeRioClients() {
        MainActivity activity = LormeRioTestHost.start().get();
        WebView webView = activity.getBridge().getWebView();

        // The first load is the bridge's local URL, and the WebView sits in a SwipeRefreshLayout
        // inside a CoordinatorLayout.
        assertEquals(activity.getBridge().getLocalUrl(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getParent() instanceof SwipeRefreshLayout);
        assertTrue(webView.getParent().getParent() instanceof CoordinatorLayout);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof LormeRioWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof LormeRioWebChromeClient);
    }

    @Test
    public void configuredOrientationIsRequested() {
        // The string landscape maps to SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                LormeRioTestHost.start(R.string.lormerio_orientation, "landscape").get().getRequestedOrientation());
    }

    @Test
    public void unknownOrientationIsRejectedAndShowsTheConfigErrorPage() {
        MainActivity activity = LormeRioTestHost.start(R.string.lormerio_orientation, "upside-down").get();
        WebView webView = activity.getBridge().getWebView();

        // load reads this activity's overridden resources, so the bad orientation throws here just
        // as it did during start.
        assertThrows(LormeRioConfig.LormeRioConfigException.class, () -> LormeRioConfig.load(activity));
        // Instead of the app, the activity loaded the error page for CONFIG.
        assertEquals("https://localhost/lormerio-error.html?code=CONFIG", shadowOf(webView).getLastLoadedUrl());
        // The native shell was never configured: no refresh layout wraps the WebView.
        assertTrue(webView.getParent() instanceof CoordinatorLayout);
    }

    @Test
    public void fullscreenHidesTheBarsUsesTheCutoutAndIsReappliedOnFocus() {
        MainActivity activity = LormeRioTestHost.start(R.bool.lormerio_fullscreen, true).get();
        Window window = activity.getWindow();
        WindowInsetsController controller = window.getInsetsController();
        // Fullscreen lets content draw into the display cutout.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                window.getAttributes().layoutInDisplayCutoutMode);

        // The window gains focus once shown, and again after the user swipes the bars in.
        activity.onWindowFocusChanged(true);
        // After focus, no system bar type is requested visible.
        assertEquals(0, controller.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        // show stands in for that swipe; the next focus gain must hide the bars again.
        controller.show(WindowInsets.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertEquals(0, controller.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    }

    @Test
    public void withoutFullscreenTheBarsShow() {
        // Fullscreen is set off explicitly rather than left to the shipped value.
        MainActivity activity = LormeRioTestHost.start(R.bool.lormerio_fullscreen, false).get();
        Window window = activity.getWindow();
        activity.onWindowFocusChanged(true);

        // Without fullscreen, the system bars stay requested visible and the cutout mode keeps its
        // default.
        assertEquals(WindowInsets.Type.systemBars(),
                window.getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
                window.getAttributes().layoutInDisplayCutoutMode);
    }
}
