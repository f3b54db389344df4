/*
 * Robolectric tests for the pull-to-refresh wrapper around the bridge's WebView. A pull is
 * simulated by calling the layout's refresh listener, and page callbacks are fed by hand to check
 * when the spinner stops. The second test starts the activity with the pull-to-refresh boolean
 * resource set to false.
 */
package com.lormerio.app;

import static com.lormerio.app.LormeRioTestHost.error;
import static com.lormerio.app.LormeRioTestHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** 下拉刷新。 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

    private static final String PAGE = "https://example.com/page";

    @Test
    public void aPullReloadsWithTheSpinnerUntilTheCurrentPageFinishesOrFails() {
        WebView webView = LormeRioTestHost.start().get().getBridge().getWebView();
        // The WebView's direct parent is expected to be the SwipeRefreshLayout.
        SwipeRefreshLayout layout = (SwipeRefreshLayout) webView.getParent();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        pull(layout);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(layout.isRefreshing());
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
        assertFalse(layout.isRefreshing());

        // The page has finished already: a second finish does not reach the spinner.
        pull(layout);
        client.onPageFinished(webView, PAGE);
        assertTrue(layout.isRefreshing());
        // An error on a page that has started clears the spinner just as a finish does.
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, request(PAGE, true), error(WebViewClient.ERROR_CONNECT));
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void withPullToRefreshOffThereIsNoPullAndNoSpinner() {
        // This overload of start overrides the named boolean resource before launch.
        WebView webView = LormeRioTestHost.start(R.bool.lormerio_enable_pull_to_refresh, false).get().getBridge().getWebView();
        SwipeRefreshLayout layout = (SwipeRefreshLayout) webView.getParent();

        assertFalse(layout.isEnabled());
        // The listener is called directly, skipping the disabled layout's gesture check, so the
        // zero reload count means the listener itself ignores the pull.
        pull(layout);
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        assertFalse(layout.isRefreshing());
    }

    /** What SwipeRefreshLayout does when the user's pull passes its trigger distance. */
    private static void pull(SwipeRefreshLayout layout) {
        // The listener is read from a private field of the library class by reflection, so this
        // depends on that field name.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }
}
