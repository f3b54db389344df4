/*
 * Turns an orientation setting into one of four modes, each carrying the Android
 * requestedOrientation constant to apply to an Activity. The setting may be a lowercase string or
 * the config enum. Both parsers reject null and unknown input with IllegalArgumentException
 * instead of falling back to a default mode.
 */
package com.lormerio.app;

import android.content.pm.ActivityInfo;

/** 将配置中的屏幕方向收敛为 Android Activity 方向常量。 */
public enum LormeRioOrientationMode {
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    /**
     * The full-sensor constant lets the device use all four rotations, including upside-down
     * portrait.
     */
    SENSOR(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR),
    UNSPECIFIED(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    private final int requestedOrientation;

    LormeRioOrientationMode(int requestedOrientation) {
        this.requestedOrientation = requestedOrientation;
    }

    /** 解析字符串形式的方向配置，非法值直接拒绝。 */
    public static LormeRioOrientationMode fromConfig(String orientation) {
        if (orientation == null) {
            throw new IllegalArgumentException("屏幕方向不能为空");
        }
        // Matching is exact and case-sensitive, so "Portrait" or " portrait" reaches the default
        // branch and throws.
        switch (orientation) {
            case "portrait":
                return PORTRAIT;
            case "landscape":
                return LANDSCAPE;
            case "sensor":
                return SENSOR;
            case "unspecified":
                return UNSPECIFIED;
            default:
                throw new IllegalArgumentException("不支持的屏幕方向");
        }
    }

    /** 配置枚举直接映射为对应的方向模式。 */
    public static LormeRioOrientationMode fromConfig(LormeRioConfig.Orientation orientation) {
        if (orientation == null) {
            throw new IllegalArgumentException("屏幕方向不能为空");
        }
        switch (orientation) {
            case PORTRAIT:
                return PORTRAIT;
            case LANDSCAPE:
                return LANDSCAPE;
            case SENSOR:
                return SENSOR;
            case UNSPECIFIED:
                return UNSPECIFIED;
            // Reached only by a config constant that has no case above.
            default:
                throw new IllegalArgumentException("不支持的屏幕方向");
        }
    }

    public int getRequestedOrientation() {
        return requestedOrientation;
    }
}
