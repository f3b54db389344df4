/*
 * Shared Robolectric helpers. start builds a MainActivity subclass whose lormerio_* resources each
 * test can override, request and error build fake arguments for WebViewClient callbacks, and two
 * shadows stand in for framework classes.
 */
package com.lormerio.app;

import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the parts that Robolectric has no engine for: a WebView provider whose pages report
 * progress 100, a ServiceWorkerController, and res/values other than the shipped ones.
 */
final class LormeRioTestHost {

    private LormeRioTestHost() {
    }

    /** Starts MainActivity as the launcher would, with the given lormerio_* resources replaced. */
    static ActivityController<ConfiguredMainActivity> start(Object... idValuePairs) {
        // Gives ShadowWebView a current WebView package before the activity is built.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // settings is static and outlives a test, so it is cleared before each start.
        ConfiguredMainActivity.settings.clear();
        // Arguments alternate resource id and value, for example R.bool.lormerio_fullscreen, true;
        // an odd count throws ArrayIndexOutOfBoundsException and a non-Integer id throws
        // ClassCastException.
        for (int index = 0; index < idValuePairs.length; index += 2) {
            ConfiguredMainActivity.settings.put((Integer) idValuePairs[index], idValuePairs[index + 1]);
        }
        // setup drives the activity through create, start and resume, so it is running when
        // returned.
        return Robolectric.buildActivity(ConfiguredMainActivity.class).setup();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Every fake request is a GET with a user gesture, no redirect and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error " + code; }
        };
    }

    /** MainActivity reading the settings a test gives in place of its res/values. */
    public static class ConfiguredMainActivity extends MainActivity {
        /**
         * Keyed by resource id; values are Boolean for bool resources and String for string
         * resources.
         */
        static final Map<Integer, Object> settings = new HashMap<>();
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once per activity, so every call returns the same Resources.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        Object value = settings.get(id);
                        // Ids without an override fall back to the shipped value; a value of the
                        // wrong type throws ClassCastException here.
                        return value == null ? super.getBoolean(id) : (Boolean) value;
                    }

                    @Override
                    public String getString(int id) {
                        Object value = settings.get(id);
                        return value == null ? super.getString(id) : (String) value;
                    }
                };
            }
            return resources;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new stub that has no service worker settings and ignores any
            // client.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /** Every page has finished loading as far as getProgress tells. */
    @Implements(WebView.class)
    public static class ShadowLoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // Constant, so any check of getProgress sees the page as finished.
            return 100;
        }
    }
}
