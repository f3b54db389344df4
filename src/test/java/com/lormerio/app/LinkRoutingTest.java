/*
 * Checks how links are routed: through MainActivity's WebViewClient, through
 * LormeRioNavigationController with a recording handler, and through LormeRioExternalNavigator on
 * a plain Activity. Each level is expected to keep in-app links, hand system links to other apps
 * and refuse the rest.
 */
package com.lormerio.app;

import static com.lormerio.app.LormeRioTestHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** 链接：应用内、交给其他应用或拦截。 */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {

    private static final String BLOCKED_PAGE = "https://localhost/lormerio-error.html?code=BLOCKED";

    @Test
    public void mainFrameLinksStayGoToOtherAppsOrAreBlocked() {
        MainActivity activity = LormeRioTestHost.start().get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadowActivity = shadowOf(activity);

        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.com/next", true)));
        // tel: and mailto: are taken over and sent to other apps as ACTION_VIEW intents carrying
        // the link as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086", true)));
        assertEquals("tel:10086", shadowActivity.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:hi@example.com", true)));
        assertEquals(Intent.ACTION_VIEW, shadowActivity.getNextStartedActivity().getAction());
        // An intent: link keeps its package when rebuilt.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end", true)));
        assertEquals("com.example.scanner", shadowActivity.getNextStartedActivity().getPackage());
        // None of the links above replaced the page: the last load is still the start URL.
        assertEquals(activity.getBridge().getLocalUrl(), shadowOf(webView).getLastLoadedUrl());

        // Each is blocked: plain http with http off, script and data URLs, local files, content
        // URIs and a host with a space.
        for (String blocked : new String[] {"http://example.com/", "javascript:alert(1)", "data:text/html,x",
                "file:///sdcard/x.html", "content://media/1", "https://exa mple.com/"}) {
            // Loading a normal page first means each check sees only the error page loaded for
            // this link.
            webView.loadUrl("https://example.com/next");
            assertTrue(blocked, client.shouldOverrideUrlLoading(webView, request(blocked, true)));
            assertEquals(blocked, BLOCKED_PAGE, shadowOf(webView).getLastLoadedUrl());
        }
        // The three intents above were already taken from the queue, so this shows no blocked link
        // started an activity.
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void httpStaysInTheAppOnlyWhenAllowed() {
        // With lormerio_allow_http true, plain http stays in the WebView.
        WebView webView = LormeRioTestHost.start(R.bool.lormerio_allow_http, true).get().getBridge().getWebView();

        assertFalse(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, request("http://example.com/", true)));
    }

    @Test
    public void controllerRoutesEachActionInTheMainFrameAndOnlyRefusesInSubFrames() {
        List<String> calls = new ArrayList<>();
        // Records each call as text; List.add returns true, which doubles as the boolean result.
        LormeRioNavigationHandler handler = new LormeRioNavigationHandler() {
            @Override public boolean openExternalUri(URI uri) { return calls.add("external " + uri); }
            @Override public boolean openSystemUri(URI uri) { return calls.add("system " + uri); }
            @Override public void showError(LormeRioErrorCode code) { calls.add("error " + code); }
        };
        LormeRioNavigationController controller = new LormeRioNavigationController(new LormeRioUrlPolicy(false), handler);

        // IN_APP returns false in either frame; a sub-frame geo: or http link is refused without a
        // handler call, so only two calls are recorded.
        assertFalse(controller.handle("https://example.com/", true));
        assertFalse(controller.handle("https://example.com/frame", false));
        assertTrue(controller.handle("geo:0,0?q=x", true));
        assertTrue(controller.handle("javascript:alert(1)", true));
        assertTrue(controller.handle("geo:0,0?q=x", false));
        assertTrue(controller.handle("http://example.com/", false));
        assertEquals(List.of("system geo:0,0?q=x", "error BLOCKED"), calls);
    }

    @Test
    public void navigatorBuildsBrowsableIntentsAndRefusesWhatItCannotOpen() {
        // A plain Activity is enough, since the navigator only needs startActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LormeRioExternalNavigator navigator = new LormeRioExternalNavigator(activity, new LormeRioUrlPolicy(false));
        ShadowActivity shadowActivity = shadowOf(activity);

        assertTrue(navigator.openExternalUri(URI.create("https://example.com/")));
        Intent browser = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // The link names a component and a selector; both must be gone from the intent that
        // starts.
        assertTrue(navigator.openSystemUri(URI.create(
                "intent://x/#Intent;scheme=app;component=com.example/.Secret;SEL;action=android.intent.action.MAIN;end")));
        Intent system = shadowActivity.getNextStartedActivity();
        assertTrue(system.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(system.getComponent());
        assertNull(system.getSelector());

        // Refused by the policy: nothing starts.
        assertFalse(navigator.openExternalUri(URI.create("http://example.com/")));
        // https is not a SYSTEM_INTENT URI, so openSystemUri refuses it although openExternalUri
        // accepts it.
        assertFalse(navigator.openSystemUri(URI.create("https://example.com/")));
        assertFalse(navigator.openSystemUri(URI.create("file:///sdcard/x")));
        assertNull(shadowActivity.getNextStartedActivity());

        // No app can take it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(navigator.openSystemUri(URI.create("tel:10086")));
    }
}
