/*
 * Gates debug logging behind a static enabled flag, writing each message with Log.d under the
 * caller's tag.
 */
package com.teldefen.basiclibrary.log;

import android.util.Log;

/**
 * <p>
 * 日志打印
 * 默认TRUE，不需要的时候再置为FALSE
 */

public class DebugLog {
    /**
     * 静态单例
     */
    private static DebugLog instance;
    /*
     * 开关
     */
    public static boolean enabled = true;

    /**
     * 获取单例
     */
    public static DebugLog getInstance() {
        if (instance == null) {
            synchronized (DebugLog.class) {
                if (instance == null) {
                    instance = new DebugLog();
                }
            }
        }
        return instance;
    }

    /**
     * 打印调试信息
     *
     * @param tag     TAG标签
     * @param message 调试信息
     */
    public void log(String tag, String message) {
        // The flag is static and read on every call, so setting it false silences all callers at
        // once, including the Retrofit logger.
        if (enabled) {// 等于TRUE的时候才执行打印操作
            Log.d(tag, message);
        }
    }
}
