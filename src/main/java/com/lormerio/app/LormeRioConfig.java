/*
 * Loads the shell's settings from app resources into an immutable object: load reads four booleans
 * and the orientation string, parseOrientation turns that string into an Orientation, and the
 * getters expose the values. A missing resource or an unsupported orientation surfaces as a
 * LormeRioConfigException, so a caller gets either a complete config or none.
 */
package com.lormerio.app;

import android.content.Context;
import android.content.res.Resources;

/** 从应用资源读取的外壳配置。 */
public final class LormeRioConfig {

    /** 配置中的屏幕方向。 */
    public enum Orientation {
        /**
         * parseOrientation maps by constant name, so renaming or dropping a constant here makes
         * the matching config value fail in valueOf and load reject it.
         */
        PORTRAIT,
        LANDSCAPE,
        SENSOR,
        UNSPECIFIED
    }

    /** 配置无法读取或解析。 */
    public static final class LormeRioConfigException extends Exception {
        public LormeRioConfigException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final boolean allowHttp;
    private final boolean enablePullToRefresh;
    private final boolean fullscreen;
    private final boolean ignoreTlsErrors;
    private final Orientation orientation;

    private LormeRioConfig(
        boolean allowHttp,
        boolean enablePullToRefresh,
        boolean fullscreen,
        boolean ignoreTlsErrors,
        Orientation orientation
    ) {
        this.allowHttp = allowHttp;
        this.enablePullToRefresh = enablePullToRefresh;
        this.fullscreen = fullscreen;
        this.ignoreTlsErrors = ignoreTlsErrors;
        this.orientation = orientation;
    }

    /** 读取 res/values 中的 lormerio_* 配置；缺失或非法的值一律拒绝。 */
    public static LormeRioConfig load(Context context) throws LormeRioConfigException {
        Resources resources = context.getResources();
        try {
            // Arguments are read in order; a LormeRioConfigException from parseOrientation is not
            // caught below and reaches the caller unchanged.
            return new LormeRioConfig(
                resources.getBoolean(R.bool.lormerio_allow_http),
                resources.getBoolean(R.bool.lormerio_enable_pull_to_refresh),
                resources.getBoolean(R.bool.lormerio_fullscreen),
                resources.getBoolean(R.bool.lormerio_ignore_tls_errors),
                parseOrientation(resources.getString(R.string.lormerio_orientation))
            );
        } catch (Resources.NotFoundException error) {
            // Resources.NotFoundException is unchecked; wrapping it turns a missing lormerio_*
            // resource into the same checked error as a bad orientation.
            throw new LormeRioConfigException("无法读取应用配置", error);
        }
    }

    private static Orientation parseOrientation(String value) throws LormeRioConfigException {
        // The accepted strings are those of LormeRioOrientationMode, whose names match this enum.
        try {
            return Orientation.valueOf(LormeRioOrientationMode.fromConfig(value).name());
        } catch (IllegalArgumentException error) {
            // With the test resources, "upside-down" ends here while "landscape" maps to
            // LANDSCAPE.
            throw new LormeRioConfigException("不支持的屏幕方向配置", error);
        }
    }

    public boolean isAllowHttp() {
        return allowHttp;
    }

    public boolean isEnablePullToRefresh() {
        return enablePullToRefresh;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isIgnoreTlsErrors() {
        return ignoreTlsErrors;
    }

    public Orientation getOrientation() {
        return orientation;
    }
}
