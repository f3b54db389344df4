/*
 * Capacitor activity that, once the bridge exists, loads config and builds the native shell. The
 * shell covers orientation, system UI, the pull-to-refresh wrapper, custom WebView and Chrome
 * clients, and a back handler. If setup throws a config, argument or state error, a local error
 * page with the CONFIG code is loaded instead. Back presses go first to the Chrome client's
 * popups, then through the history policy and the two-press exit controller. Lifecycle overrides
 * pause and resume popups, and onDestroy releases callbacks before the base class tears down.
 */
package com.lormerio.app;

import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    private static final long EXIT_WINDOW_MILLIS = 2_000L;

    private LormeRioWebChromeClient webChromeClient;
    private LormeRioWebViewClient webViewClient;
    private LormeRioSystemUiController systemUiController;
    private LormeRioActivityUi activityUi;
    private OnBackPressedCallback backCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a bridge there is no WebView to configure, so setup is skipped.
        if (bridge == null) {
            return;
        }

        // Built outside the try so the catch block can still build the error URL.
        LormeRioLocalErrorUrl localErrorUrl = new LormeRioLocalErrorUrl(bridge.getLocalUrl());
        try {
            configureNativeShell(LormeRioConfig.load(this), localErrorUrl);
        } catch (LormeRioConfig.LormeRioConfigException | IllegalArgumentException | IllegalStateException error) {
            // Fields assigned before the failure keep their values; for example,
            // systemUiController is already set if attach throws.
            bridge.getWebView().loadUrl(localErrorUrl.build(LormeRioErrorCode.CONFIG));
        }
    }

    private void configureNativeShell(LormeRioConfig config, LormeRioLocalErrorUrl localErrorUrl) {
        LormeRioUrlPolicy urlPolicy = new LormeRioUrlPolicy(config.isAllowHttp());
        applyOrientation(config.getOrientation());
        systemUiController = new LormeRioSystemUiController(this, config.isFullscreen());
        systemUiController.apply();
        // Must come before the WebView client, which takes activityUi as its page-load listener.
        activityUi = LormeRioActivityUi.attach(this, bridge.getWebView(), config);
        LormeRioExternalNavigator externalNavigator = new LormeRioExternalNavigator(this, urlPolicy);
        webViewClient = new LormeRioWebViewClient(
            bridge,
            urlPolicy,
            externalNavigator,
            localErrorUrl,
            activityUi,
            config.isIgnoreTlsErrors()
        );
        bridge.setWebViewClient(webViewClient);
        // The root CoordinatorLayout becomes the popup container. Multiple-window support lets the
        // WebView hand window.open requests to the Chrome client.
        webChromeClient = new LormeRioWebChromeClient(bridge, webViewClient, activityUi.getPopupContainer());
        bridge.getWebView().getSettings().setSupportMultipleWindows(true);
        bridge.getWebView().setWebChromeClient(webChromeClient);
        installBackHandler(new LormeRioHistoryPolicy(localErrorUrl, urlPolicy));
    }

    private void applyOrientation(LormeRioConfig.Orientation orientation) {
        LormeRioOrientationMode orientationMode = LormeRioOrientationMode.fromConfig(orientation);
        setRequestedOrientation(orientationMode.getRequestedOrientation());
    }

    private void installBackHandler(LormeRioHistoryPolicy historyPolicy) {
        LormeRioBackController backController = new LormeRioBackController(EXIT_WINDOW_MILLIS);
        // Created enabled and tied to this activity's lifecycle, so it receives every back press
        // while the activity is active.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // An open popup takes the press first and stops further handling.
                if (webChromeClient != null && webChromeClient.handleBackPressed()) {
                    return;
                }
                boolean hasMeaningfulBack = hasMeaningfulBack(historyPolicy);
                // elapsedRealtime does not follow wall-clock changes, so the exit window is
                // measured on a steady clock.
                LormeRioBackController.Action action = backController.decide(hasMeaningfulBack, SystemClock.elapsedRealtime());
                handleBackAction(action);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    private boolean hasMeaningfulBack(LormeRioHistoryPolicy historyPolicy) {
        WebView webView = bridge.getWebView();
        WebBackForwardList history = webView.copyBackForwardList();
        // History is flattened into a URL list, with null for missing items, and passed with the
        // current index to the policy.
        List<String> urls = new ArrayList<>(history.getSize());
        for (int index = 0; index < history.getSize(); index++) {
            WebHistoryItem item = history.getItemAtIndex(index);
            urls.add(item == null ? null : item.getUrl());
        }
        return historyPolicy.hasMeaningfulBack(urls, history.getCurrentIndex());
    }

    private void handleBackAction(LormeRioBackController.Action action) {
        WebView webView = bridge.getWebView();
        switch (action) {
            case GO_BACK:
                webView.goBack();
                return;
            case PROMPT_EXIT:
                Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
                return;
            case EXIT:
                finish();
                return;
            default:
                throw new IllegalStateException("未知返回键动作");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && systemUiController != null) {
            systemUiController.apply();
        }
    }

    @Override
    public void onPause() {
        // Popups are paused before the base pause, and resumed only after the base resume.
        if (webChromeClient != null) {
            webChromeClient.pausePopup();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webChromeClient != null) {
            webChromeClient.resumePopup();
        }
    }

    @Override
    public void onDestroy() {
        // Listeners and popups are released before super.onDestroy. The fields are set to null so
        // the null checks in the other callbacks skip them afterwards.
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
        if (webChromeClient != null) {
            webChromeClient.destroyAllPopups();
            webChromeClient = null;
        }
        if (webViewClient != null) {
            webViewClient.clearPageLoadListener();
            webViewClient = null;
        }
        if (activityUi != null) {
            activityUi.cleanup();
            activityUi = null;
        }
        super.onDestroy();
    }
}
