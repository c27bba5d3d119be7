/*
 * Decides whether the device is online through up to three checks run in order, and reports the
 * outcome to one listener. checkNetwork concatenates a local interface check, a home-page fetch
 * searched for a resource string, and a status request to a check server. concat subscribes to
 * each step only after the previous one completes. The first value any step emits becomes
 * connected; the last step always emits one. checking and connected are reset at the start and set
 * on the main thread when a value or error arrives, after which the chain is disposed and the
 * listener is called.
 */
package com.teldefen.basiclibrary.network_control.check;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.teldefen.basiclibrary.ResourceIds;
import com.teldefen.basiclibrary.http.RetrofitFactory;
import com.teldefen.basiclibrary.log.DebugLog;
import com.teldefen.basiclibrary.network_control.BasicNetworkApplication;
import com.teldefen.basiclibrary.network_control.NetworkListener;
import com.teldefen.basiclibrary.network_control.check.api.NetworkApi;

/**
 * <p>
 * 检查网络类
 * 单例
 */
public class NetworkChecker {
    /**
     * 静态单例
     */
    private static NetworkChecker instance;
    /**
     * 网路正在检查的标记
     */
    public boolean checking = false;
    /**
     * 网路检查情况的标记
     */
    public boolean connected = false;
    /**
     * 自定义接口NetworkListener
     * 真正的实例可以在setListener()方法中看到
     */
    private NetworkListener listener;
    /**
     * 当前检查流程的订阅
     */
    private Disposable disposable;

    /**
     * 获取单例
     */
    public static NetworkChecker getInstance() {
        // Uses the same double-checked lazy creation as the other singletons in this library.
        if (instance == null) {
            synchronized (NetworkChecker.class) {
                if (instance == null) {
                    instance = new NetworkChecker();
                }
            }
        }
        return instance;
    }

    /**
     * 通知回调
     */
    private void notifyCallback() {
        // Disposing here ends the concat chain after its first value. The local and home-page
        // steps emit true without completing, so the chain would otherwise stay open. This also
        // clears disposable for the next run.
        disposeCheck();// 首先取消检查流程
        DebugLog.getInstance().log("BasicNetworkInterface", "notifyCallback");
        if (listener != null) {
            // Runs on the main thread because checkNetwork observes there. The callback has no
            // arguments, so the result is read from connected or
            // NetworkMonitor.isNetworkConnected.
            listener.onNetworkChanged();// 通知监听器
        }
    }

    /**
     * 检查网路状态
     *
     * @return 大于0表示已连接
     */
    private int getNetworkStatus() {
        // The method returns 1 when connected and -1 otherwise; it never returns 0, and callers
        // test for status > 0.
        int status = -1;

        // 适用于有线设备
        ConnectivityManager connService = (ConnectivityManager)
                BasicNetworkApplication.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Ethernet is checked first, and when it is up Wi-Fi is not examined. Mobile data is not
        // examined at all, so on such a link this step falls through to the remote checks.
        NetworkInfo info = connService.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if (info != null && info.isConnected()) {
            status = 1;
        } else {
            // 适用于无线设备
            WifiManager wifiService = (WifiManager)
                    BasicNetworkApplication.getInstance().getAppContext().getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi counts only when enabled and holding an address; getIpAddress gives 0 when
            // none is assigned. A disabled or still-enabling radio leaves status at -1.
            if (wifiService.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                if (wifiService.getConnectionInfo().getIpAddress() == 0) {
                    status = -1;
                } else {
                    status = 1;
                }
            }
        }
        return status;
    }

    /**
     * 检查本地网络
     *
     * @return 检查结果、处理流程、指定在异步操作所发生的线程
     */
    private Observable checkLocalNetwork() {
        // 本地有连接时发出true，否则直接结束，进入下一步检查
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                DebugLog.getInstance().log("BasicNetworkInterface", "localNetwork :" + Thread.currentThread().getName());
                int status = getNetworkStatus();// 检查网络的状态
                // Emitting true without completing is enough, since the subscriber in checkNetwork
                // disposes the chain on the first value. onComplete lets concat move on to the
                // home-page check.
                if (status > 0) {
                    emitter.onNext(true);// 检查结果为真
                } else {
                    emitter.onComplete();// 结束，进入下一步检查
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * 请求百度，返回内容包含指定字符串时视为已连接
     *
     * @return 检查结果、处理流程、指定在异步操作所发生的线程
     */
    private Observable checkBaiduNetwork() {
        // Each run builds a fresh Retrofit and OkHttpClient with 6-second connect, read and write
        // timeouts.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override                            //创建一个emitter发出事件
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                DebugLog.getInstance().log(
                        "BasicNetworkInterface",
                        "baiduNetwork :" + Thread.currentThread().getName());
                // 创建连接通道
                NetworkApi api = RetrofitFactory.getInstance().createRetrofit("https://www.baidu.com",
                        6,
                        "BasicNetworkInterface")
                        .create(NetworkApi.class);
                // This request is subscribed separately, and its callbacks run on the main thread
                // and forward into emitter. Its Disposable is not tied to emitter, so disposing
                // the check leaves the request running, and its later emitter calls are ignored.
                api.getHomePage()
                        .observeOn(AndroidSchedulers.mainThread())//观察者在主线程
                        .subscribeOn(Schedulers.io())//被观察者在异步
                        .subscribe(new Consumer<String>() {//订阅api返回的字符串
                            @Override
                            public void accept(String string) {
                                if (!TextUtils.isEmpty(string)) {
                                    DebugLog.getInstance().log(
                                            "BasicNetworkInterface",
                                            "baiduNetwork accept response:" + string
                                                    + "  " + Thread.currentThread().getName());
                                    // A non-empty body counts as online only if it contains the
                                    // basiclibrary_baidu string. An empty body, a body without it,
                                    // or any error completes instead, so the remote check runs
                                    // next.
                                    if (string.contains(
                                            BasicNetworkApplication.getInstance().getAppContext().getResources()
                                                    .getString(ResourceIds.StringIds.basiclibrary_baidu))) {
                                        emitter.onNext(true);//检查结果为真
                                        // Returning here skips the onComplete below, so this path
                                        // emits only true.
                                        return;
                                    }
                                }
                                emitter.onComplete();// 结束，进入下一步检查
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {// 发生错误时的处理
                                DebugLog.getInstance().log("BasicNetworkInterface",
                                        "baiduNetwork onFailure throwable:" + throwable);
                                // Errors, including timeouts, end this step with onComplete rather
                                // than onError, so the chain's error handler is not reached from
                                // here.
                                emitter.onComplete();// 结束，进入下一步检查
                            }
                        });
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * 请求检查服务器，返回OKAY时视为已连接
     *
     * @return 检查结果、处理流程、指定在异步操作所发生的线程
     */
    private Observable checkRemoteNetwork() {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                DebugLog.getInstance().log("BasicNetworkInterface", "remoteCheckNetwork:" + Thread.currentThread().getName());
                //服务器路径、连接时间、打印日志——连接通道
                NetworkApi api = RetrofitFactory.getInstance().createRetrofit(
                        "http://cdn.netcheck.example/",
                        6,
                        "BasicNetworkInterface")
                        .create(NetworkApi.class);
                // The current time in milliseconds is sent as checkStatus's argument, with a
                // negative clock clamped to 0.
                long nowTime = System.currentTimeMillis();//获取本地的毫秒数
                if (nowTime < 0) {
                    nowTime = 0;
                }
                api.checkStatus(nowTime)
                        .observeOn(AndroidSchedulers.mainThread())//观察者在主线程
                        .subscribeOn(Schedulers.io())//被观察者在异步
                        .subscribe(new Consumer<String>() {//订阅api返回的字符串
                            @Override
                            public void accept(String string) {//如果返回不为空
                                if (!TextUtils.isEmpty(string)) {
                                    DebugLog.getInstance().log("BasicNetworkInterface",
                                            "remoteCheckNetwork accept response:"
                                                    + string + "  " + Thread.currentThread().getName());
                                    // The comparison ignores case, so "okay" also counts, and any
                                    // other non-empty text emits false.
                                    emitter.onNext(string.equalsIgnoreCase("OKAY"));// OKAY的时候为真
                                } else {// 返回为空
                                    // This last step emits false instead of completing, both here
                                    // and on failure below, so whenever it is reached the chain
                                    // ends with a definite value.
                                    emitter.onNext(false);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override              // 请求失败时为假
                            public void accept(Throwable throwable) {
                                DebugLog.getInstance().log("BasicNetworkInterface", "remoteCheckNetwork onFailure throwable:" + throwable);
                                emitter.onNext(false);
                            }
                        });
            }
        }).subscribeOn(Schedulers.io());
    }


    /**
     * 结果监听器的set方法赋值
     *
     * @param listener
     */
    public void setListener(NetworkListener listener) {
        // Replaces any earlier listener; passing null is allowed and turns off notifications,
        // since notifyCallback checks for null.
        this.listener = listener;
    }

    /**
     * 取消正在进行的检查
     */
    public void disposeCheck() {
        // Does nothing when no check exists or it has already ended. Disposing stops downstream
        // delivery, so a result from a cancelled run is never reported.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }

    /**
     * 检查网络流程方法，方法 startCheck中调用
     */
    public void checkNetwork() {
        // Cancelling the earlier run first means only the latest run can set connected and notify
        // the listener.
        disposeCheck();// 先取消上一次检查
        DebugLog.getInstance().log("BasicNetworkInterface", "checkNetwork");
        checking = true;
        // connected reads false for the whole run, even if the device was online before. The chain
        // below observes on the main thread, and onTerminateDetach drops references to upstream
        // and to these consumers once it ends or is disposed.
        connected = false;
        // 开启网络连接的3步检查
        // 多个Observable依次执行
        disposable = Observable.concat(checkLocalNetwork(), checkBaiduNetwork(),
                checkRemoteNetwork()).onTerminateDetach().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {//subscribe订阅监听返回值
                    @Override
                    public void accept(Boolean value) {
                        DebugLog.getInstance().log("BasicNetworkInterface",
                                "accept flag:" + value + "  " + Thread.currentThread().getName());
                        // Example: Ethernet is down, Wi-Fi is off, the home page lacks the string
                        // and the server answers OKAY. The first two steps complete, and connected
                        // becomes true from the third.
                        connected = value;// 当前连接的值来自返回值
                        checking = false;// 检查完毕
                        notifyCallback();// 执行回调
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        DebugLog.getInstance().log("BasicNetworkInterface",
                                "accept throwable:" + throwable.toString() + "  " + Thread.currentThread().getName());
                        // Reached when a step throws, for example inside one of its subscribe
                        // methods, which Observable.create routes to onError; the steps never call
                        // onError themselves.
                        connected = false;// 没连接
                        checking = false;// 检查完毕
                        notifyCallback();// 执行回调
                    }
                });
    }
}
