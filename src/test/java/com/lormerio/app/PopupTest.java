/*
 * Robolectric tests for how the activity handles pages opened with window.open. Each test fakes
 * the engine's request through openPopup and then drives the returned WebView's client callbacks
 * by hand. The first test checks that the popup is attached only once a page starts, that it
 * follows the activity's pause and resume, and that back presses go to it before the main page.
 * The second test checks each way a popup gets destroyed: a blocked URL, a load error, a timeout
 * with nothing loaded, and the activity's own destruction.
 */
package com.lormerio.app;

import static com.lormerio.app.LormeRioTestHost.error;
import static com.lormerio.app.LormeRioTestHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** 弹窗。 */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    private static final String POPUP_PAGE = "https://example.com/popup";

    @Test
    public void windowOpenShowsAPopupOverThePageThatFollowsTheActivityAndBack() {
        ActivityController<LormeRioTestHost.ConfiguredMainActivity> controller = LormeRioTestHost.start();
        MainActivity activity = controller.get();
        WebView main = activity.getBridge().getWebView();
        WebView popup = openPopup(main);
        // The popup is not in the view tree until a page actually starts loading in it.
        assertNull(popup.getParent());

        shadowOf(popup).getWebViewClient().onPageStarted(popup, POPUP_PAGE, null);
        // Once a page starts, the popup sits in the same container that holds the main WebView's
        // parent, so it covers the page.
        assertSame(main.getParent().getParent(), popup.getParent());

        controller.pause();
        assertTrue(shadowOf(popup).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(popup).wasOnResumeCalled());

        // Back goes back inside the popup first, then closes it; the page behind is untouched.
        shadowOf(popup).setCanGoBack(true);
        // With canGoBack true, the first back press must turn into a goBack on the popup rather
        // than close it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        shadowOf(popup).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertNull(popup.getParent());
        assertEquals(0, shadowOf(main).getGoBackInvocations());
    }

    @Test
    public void aPopupClosesOnBlockedUrlsErrorsTimeoutAndDestroy() {
        ActivityController<LormeRioTestHost.ConfiguredMainActivity> controller = LormeRioTestHost.start();
        MainActivity activity = controller.get();
        WebView main = activity.getBridge().getWebView();

        WebView blocked = openPopup(main);
        // A javascript: URL is consumed with true and destroys the whole popup instead of running.
        assertTrue(shadowOf(blocked).getWebViewClient().shouldOverrideUrlLoading(blocked, request("javascript:alert(1)", true)));
        assertTrue(shadowOf(blocked).wasDestroyCalled());

        WebView systemUri = openPopup(main);
        // A tel: URI is not loaded; it leaves as the data of an intent for another activity.
        assertTrue(shadowOf(systemUri).getWebViewClient().shouldOverrideUrlLoading(systemUri, request("tel:10086", true)));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());

        WebView failing = openPopup(main);
        WebViewClient failingClient = shadowOf(failing).getWebViewClient();
        failingClient.onPageStarted(failing, POPUP_PAGE, null);
        failingClient.onReceivedError(failing, request(POPUP_PAGE, true), error(WebViewClient.ERROR_CONNECT));
        assertTrue(shadowOf(failing).wasDestroyCalled());

        WebView empty = openPopup(main);
        // With no page started, the popup survives 29 seconds and is destroyed once the clock
        // reaches 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(false, shadowOf(empty).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(empty).wasDestroyCalled());

        WebView shown = openPopup(main);
        shadowOf(shown).getWebViewClient().onPageStarted(shown, POPUP_PAGE, null);
        // A popup that is already shown is still destroyed along with the activity.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(shown).wasDestroyCalled());
    }

    /** What the engine does for window.open: asks the chrome client for a WebView to load into. */
    private static WebView openPopup(WebView main) {
        // The transport goes in the message's obj; onCreateWindow must return true and set a
        // WebView on it, which is read back here, or the result is null.
        WebChromeClient chromeClient = shadowOf(main).getWebChromeClient();
        WebView.WebViewTransport transport = main.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        assertTrue(chromeClient.onCreateWindow(main, false, true, message));
        return transport.getWebView();
    }
}
