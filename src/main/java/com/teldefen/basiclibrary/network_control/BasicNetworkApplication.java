/*
 * Application subclass that stores itself and its application context in static fields during
 * onCreate. This lets code without a Context, such as NetworkMonitor and NetworkChecker, reach
 * system services and resources.
 */
package com.teldefen.basiclibrary.network_control;

import android.app.Application;
import android.content.Context;

/**
 * <p>
 * 自定义Application类，方便获取Context
 */
public class BasicNetworkApplication extends Application {
    /**
     * 静态单例
     */
    private static BasicNetworkApplication instance;
    /**
     * 静态上下文
     */
    private static Context appContext;

    /**
     * 获取单例
     */
    public static BasicNetworkApplication getInstance() {
        if (instance == null) {
            synchronized (BasicNetworkApplication.class) {
                if (instance == null) {
                    instance = new BasicNetworkApplication();
                }
            }
        }
        return instance;
    }

    /**
     * 静态上下文
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 重写父类
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // getAppContext returns null until this line runs, so this class must be the app's
        // Application before the network classes are used.
        appContext = getApplicationContext();
    }
}
