/*
 * Builds a Retrofit instance for a given base URL and timeout, each backed by a new OkHttpClient.
 * Connect, read and write timeouts all share that one value in seconds, and every request and
 * response is passed to DebugLog. The scalars converter is added before Gson, and Retrofit tries
 * converters in the order added, so String results are read as raw text. A single lazily created
 * factory holds the loggingEnabled switch, which each logger reads at log time.
 */
package com.teldefen.basiclibrary.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import com.teldefen.basiclibrary.log.DebugLog;

/**
 * <p>
 * Retrofit创建类
 * 单例，个别可关闭打印输出
 */

public class RetrofitFactory {
    /**
     * 静态单例
     */
    private static RetrofitFactory instance;
    /**
     * 开关
     */
    public boolean loggingEnabled = true;
    /**
     * 获取单例
     */
    public static RetrofitFactory getInstance() {
        // Double-checked creation: the outer test skips the lock once the instance exists. The
        // inner test makes a thread that waited on the lock reuse the instance made while it
        // waited.
        if (instance == null) {
            synchronized (RetrofitFactory.class) {
                if (instance == null) {
                    instance = new RetrofitFactory();
                }
            }
        }
        return instance;
    }

    /**
     * 创建Retrofit
     *
     * @param baseUrl root
     * @param timeOut 超时时间
     * @param tag     日志标记
     * @return Retrofit
     */
    public Retrofit createRetrofit(String baseUrl, int timeOut, final String tag) {
        // 日志拦截
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // The flag is read for each message rather than when the client is built, so
                // toggling it also affects clients made earlier. DebugLog.enabled must also be
                // true for the line to appear.
                if (loggingEnabled){// 开关打开状态下执行打印操作
                    DebugLog.getInstance().log(tag, "retrofitBack = " + message);
                }
            }
        });
        // BODY level passes headers and full bodies of each request and response to the logger
        // above.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);// 打印内容
        // 创建客户端实例
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(timeOut, TimeUnit.SECONDS)
                .readTimeout(timeOut, TimeUnit.SECONDS)
                .writeTimeout(timeOut, TimeUnit.SECONDS)
                .build();
        // 创建Retrofit
        return new Retrofit.Builder().baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
