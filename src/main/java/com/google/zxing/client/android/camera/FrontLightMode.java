package com.google.zxing.client.android.camera;

/**
 * 扫码时闪光灯的模式：ON 常亮，AUTO 自动，OFF 关闭。
 */
public enum FrontLightMode {
    ON,
    AUTO,
    OFF
}
