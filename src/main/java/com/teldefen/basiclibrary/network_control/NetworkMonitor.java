/*
 * Watches Ethernet, Wi-Fi and connectivity broadcasts and, after a debounce delay, asks
 * NetworkChecker to run a fresh connectivity check. Creating the single instance posts a first
 * check 200 ms later and registers the receiver on the application context. Each matching
 * broadcast then drops any pending check message and posts a new one, so a burst of broadcasts
 * leads to one check. The listener and the result are only passed through to NetworkChecker, which
 * holds both. The handler binds to the Looper of the thread that first calls getInstance.
 */
package com.teldefen.basiclibrary.network_control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import com.teldefen.basiclibrary.log.DebugLog;
import com.teldefen.basiclibrary.network_control.check.NetworkChecker;

/**
 * <p>
 * 网络监听类
 * 单例
 */
public class NetworkMonitor {
    /**
     * 静态单例
     */
    private static NetworkMonitor instance;
    /**
     * 广播是否已注册
     */
    private boolean registered;
    /**
     * 网络变化广播接收者
     */
    private BroadcastReceiver receiver;
    /**
     * 消息处理器
     */
    private MonitorHandler handler = new MonitorHandler(this);

    /**
     * 私有构造，单例静态方法初始化时
     */
    private NetworkMonitor() {
        //防止出现重复消息，采用延迟检查办法
        handler.removeMessages(0);
        // The message with what 0 is the only one MonitorHandler acts on, and removing it first
        // keeps at most one check pending.
        handler.sendEmptyMessageDelayed(0, 200);
        // 网络状态发生变化时监听
        registerReceiver();
    }

    /**
     * 获取单例
     */
    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    // The constructor registers the receiver through getAppContext, so
                    // BasicNetworkApplication.onCreate must already have run.
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * 处理意图过滤
     *
     * @param context 上下文
     * @param intent  意图过滤
     */
    private void handleBroadcast(Context context, Intent intent) {
        // 执行检查流程
        String action = intent.getAction();
        // This must list the same actions as registerReceiver; an action registered there but
        // missing here is ignored.
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
                || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                || "android.net.ethernet.STATE_CHANGE".equals(action)) {
            DebugLog.getInstance().log("BasicNetworkInterface", "action:" + action);
            //防止出现重复消息，采用延迟检查办法
            handler.removeMessages(0);
            // Several of these actions can arrive for one change, and each one pushes the check
            // back, so the check runs 1000 ms after the last of them.
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * 开始检查
     */
    private void startCheck() {
        DebugLog.getInstance().log("BasicNetworkInterface", "startCheckNetwork");
        // 单例模式检查网络
        NetworkChecker.getInstance().checkNetwork();
    }

    /**
     * 执行动态注册意图过滤器方法
     */
    private void registerReceiver() {
        // 过滤器处理网络变化
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.ethernet.STATE_CHANGE");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 接收网络变化广播，然后处理意图
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Passes the application context rather than the receiver's own context;
                // handleBroadcast reads only the intent's action.
                handleBroadcast(BasicNetworkApplication.getInstance().getAppContext(), intent);
            }
        };
        //注册广播
        if (!registered) {
            // registerReceiver is called only from the private constructor, so the flag is set
            // once per instance.
            Context context = BasicNetworkApplication.getInstance().getAppContext();
            context.registerReceiver(receiver, filter);
            registered = true;
        }
    }

    /**
     * 添加结果监听器
     *
     * @param listener 监听器
     */
    public void addListener(NetworkListener listener) {
        // This replaces rather than adds, because NetworkChecker keeps one listener and a second
        // call drops the first.
        NetworkChecker.getInstance().setListener(listener);
    }

    /**
     * 网络是否已连接
     *
     * @return 检查结果
     */
    public boolean isNetworkConnected() {
        // The value is false while a check is running, because checkNetwork clears it at the
        // start, and also before any check has finished.
        return NetworkChecker.getInstance().connected;
    }

    /**
     * 检查处理器类
     */
    private static class MonitorHandler
            extends Handler {
        /**
         * The weak reference keeps queued messages from holding the monitor alive. If the monitor
         * has been collected, the message is dropped.
         */
        private WeakReference<NetworkMonitor> monitorRef;

        /**
         * 带参数构造，以弱引用持有监听类
         *
         * @param monitor
         */
        public MonitorHandler(NetworkMonitor monitor) {
            monitorRef = new WeakReference<>(monitor);
        }

        /**
         * 处理传递过来的消息，WHAT值是0
         *
         * @param msg 接收到的消息
         */
        @Override
        public void handleMessage(Message msg) {
            NetworkMonitor monitor = monitorRef.get();
            if (monitor == null) {
                return;
            }
            // 状态校验
            switch (msg.what) {
                case 0: {
                    // This runs on the handler's Looper thread, and the check itself moves its
                    // blocking steps to the io scheduler.
                    monitor.startCheck();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

}
