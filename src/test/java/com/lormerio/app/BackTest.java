package com.lormerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** 返回与退出。 */
@RunWith(RobolectricTestRunner.class)
public class BackTest {

    @Test
    public void backGoesThroughMeaningfulHistoryThenPromptsAndASecondPressExits() {
        MainActivity activity = LormeRioTestHost.start().get();
        WebView webView = activity.getBridge().getWebView();
        // After these three pushes the example.com page is current, with the error page and the
        // start page behind it.
        shadowOf(webView).pushEntryToHistory("https://localhost/");
        shadowOf(webView).pushEntryToHistory("https://localhost/lormerio-error.html?code=NETWORK");
        shadowOf(webView).pushEntryToHistory("https://example.com/a");

        // An in-app page lies behind, so the press becomes one goBack.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // Only the error page and the start page are behind now: the start page counts.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());

        // Nothing meaningful remains, so the first exit press only shows the prompt toast.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        // More than 2000 ms after the prompt, this press does not exit and prompts again, making
        // two toasts.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_001));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // This press comes exactly 2000 ms after the last prompt, which the test expects to still
        // exit.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_000));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyInAppPagesBeforeTheCurrentOneAreMeaningful() {
        LormeRioHistoryPolicy policy = new LormeRioHistoryPolicy(
                new LormeRioLocalErrorUrl("https://localhost"), new LormeRioUrlPolicy(false));

        // The null at index 1 is skipped and the https page at index 0 counts.
        assertTrue(policy.hasMeaningfulBack(Arrays.asList("https://example.com/", null, "https://example.com/b"), 2));
        // Null, blank, the error page, plain http with http disallowed and tel: are all skipped,
        // so nothing counts.
        assertFalse(policy.hasMeaningfulBack(Arrays.asList(null, "about:blank",
                "https://localhost/lormerio-error.html?code=SERVER", "http://example.com/", "tel:1",
                "https://example.com/b"), 5));
        // Entries after the current one don't count.
        assertFalse(policy.hasMeaningfulBack(Arrays.asList("https://example.com/", "https://example.com/b"), 0));
        // Index 2 equals the list size, so it is out of range.
        assertFalse(policy.hasMeaningfulBack(Arrays.asList("https://example.com/", "https://example.com/b"), 2));
        assertFalse(policy.hasMeaningfulBack(null, 1));
    }
}
