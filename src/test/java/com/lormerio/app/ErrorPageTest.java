/*
 * Drives the activity's WebViewClient callbacks directly and reads the last loaded URL to see
 * whether and which error page was loaded. It covers current versus stale failures, TLS errors
 * with and without the ignore setting, and the error page served by the local server. It also
 * checks the tracker, the error classification and isLocalUrl on their own.
 */
package com.lormerio.app;

import static com.lormerio.app.LormeRioTestHost.error;
import static com.lormerio.app.LormeRioTestHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** 加载错误：本地错误页、迟到回调与 TLS 错误。 */
@RunWith(RobolectricTestRunner.class)
public class ErrorPageTest {

    private static final String PAGE = "https://example.com/page";
    private static final LormeRioLocalErrorUrl ERROR_URL = new LormeRioLocalErrorUrl("https://localhost");

    @Test
    public void onlyAMainFrameFailureOfTheCurrentPageShowsTheErrorPage() {
        WebView webView = LormeRioTestHost.start().get().getBridge().getWebView();
        // getLastLoadedUrl is the probe: it changes only if the client loads an error page.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String startUrl = shadowOf(webView).getLastLoadedUrl();
        // An older page starts, then PAGE is let through as an in-app navigation.
        client.onPageStarted(webView, "https://example.com/old", null);
        assertFalse(client.shouldOverrideUrlLoading(webView, request(PAGE, true)));

        // A failing sub-resource and a late main-frame failure of the old page must both leave the
        // start URL loaded.
        client.onReceivedError(webView, request("https://example.com/app.js", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(webView, request("https://example.com/old", true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(startUrl, shadowOf(webView).getLastLoadedUrl());

        client.onPageStarted(webView, PAGE, null);
        // The current page times out, so classify yields TIMEOUT and its error page replaces it.
        client.onReceivedError(webView, request(PAGE, true), error(WebViewClient.ERROR_TIMEOUT));
        String timeoutPage = ERROR_URL.build(LormeRioErrorCode.TIMEOUT);
        assertEquals(timeoutPage, shadowOf(webView).getLastLoadedUrl());

        // The error page failing in turn loads no other page.
        client.onPageStarted(webView, timeoutPage, null);
        client.onReceivedError(webView, request(timeoutPage, true), error(WebViewClient.ERROR_IO));
        assertEquals(timeoutPage, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aTlsErrorOnTheCurrentPageCancelsAndShowsServer() {
        WebView webView = LormeRioTestHost.start().get().getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PAGE, null);
        RecordingSslErrorHandler handler = new RecordingSslErrorHandler();

        // With the default resources, a TLS error on the current page is refused and shown as a
        // SERVER error.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PAGE));

        assertEquals("cancel", handler.answer);
        assertEquals(ERROR_URL.build(LormeRioErrorCode.SERVER), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void tlsErrorsProceedWhenIgnored() {
        // With lormerio_ignore_tls_errors true, the handler is told to proceed and no error page
        // is loaded.
        WebView webView = LormeRioTestHost.start(R.bool.lormerio_ignore_tls_errors, true).get().getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String startUrl = shadowOf(webView).getLastLoadedUrl();
        client.onPageStarted(webView, PAGE, null);
        RecordingSslErrorHandler handler = new RecordingSslErrorHandler();

        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PAGE));

        assertEquals("proceed", handler.answer);
        assertEquals(startUrl, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theLocalServerServesAPageWithAMessageForEveryCode() throws IOException {
        Bridge bridge = LormeRioTestHost.start().get().getBridge();
        // The error page is fetched through the bridge's local server, as the WebView would fetch
        // it.
        String errorUrl = new LormeRioLocalErrorUrl(bridge.getLocalUrl()).build(LormeRioErrorCode.NETWORK);

        WebResourceResponse response = bridge.getLocalServer().shouldInterceptRequest(request(errorUrl, true));

        String page = read(response.getData());
        // The page must hold a message keyed as CODE: ' for each constant, so adding a
        // LormeRioErrorCode needs a matching entry in the page.
        for (LormeRioErrorCode code : LormeRioErrorCode.values()) {
            assertTrue(code.name(), page.contains(code.name() + ": '"));
        }
    }

    @Test
    public void trackerMatchesOnlyTheUrlItTracks() {
        LormeRioTopLevelUrlTracker tracker = new LormeRioTopLevelUrlTracker();
        // A fresh tracker holds nothing and matches no URL.
        assertFalse(tracker.matches(PAGE));
        tracker.track(PAGE);
        assertTrue(tracker.matches(PAGE));
        assertFalse(tracker.matches("https://example.com/other"));
        assertFalse(tracker.matches(null));
        tracker.clear();
        assertFalse(tracker.matches(PAGE));
    }

    @Test
    public void classifySortsWebViewErrorCodes() {
        assertEquals(LormeRioErrorCode.NETWORK, LormeRioNetworkErrorPolicy.classify(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(LormeRioErrorCode.NETWORK, LormeRioNetworkErrorPolicy.classify(WebViewClient.ERROR_CONNECT));
        assertEquals(LormeRioErrorCode.NETWORK, LormeRioNetworkErrorPolicy.classify(WebViewClient.ERROR_IO));
        assertEquals(LormeRioErrorCode.TIMEOUT, LormeRioNetworkErrorPolicy.classify(WebViewClient.ERROR_TIMEOUT));
        // Any code outside the listed ones falls to SERVER; the SSL handshake failure stands for
        // them.
        assertEquals(LormeRioErrorCode.SERVER, LormeRioNetworkErrorPolicy.classify(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
    }

    @Test
    public void isLocalUrlKnowsTheErrorPageAndNothingElse() {
        for (LormeRioErrorCode code : LormeRioErrorCode.values()) {
            assertTrue(ERROR_URL.isLocalUrl(ERROR_URL.build(code)));
        }
        // Rejected in turn: the app root, another app page, another host, plain http, an explicit
        // port, a malformed escape and null.
        assertFalse(ERROR_URL.isLocalUrl("https://localhost/"));
        assertFalse(ERROR_URL.isLocalUrl("https://localhost/index.html"));
        assertFalse(ERROR_URL.isLocalUrl("https://example.com/lormerio-error.html?code=SERVER"));
        assertFalse(ERROR_URL.isLocalUrl("http://localhost/lormerio-error.html?code=SERVER"));
        assertFalse(ERROR_URL.isLocalUrl("https://localhost:8443/lormerio-error.html?code=SERVER"));
        assertFalse(ERROR_URL.isLocalUrl("https://localhost/%zz"));
        assertFalse(ERROR_URL.isLocalUrl(null));
    }

    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // transferTo copies until end of stream; the bytes are then decoded as UTF-8.
        stream.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * Records which answer the client gave; answer stays null if it gave none.
     */
    private static final class RecordingSslErrorHandler extends SslErrorHandler {
        String answer;

        @Override
        public void proceed() {
            answer = "proceed";
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }
}
