package com.teldefen.basiclibrary.network_control.check.api;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * <p>
 * 检查网络的请求接口
 */
public interface NetworkApi {
    /**
     * 请求首页
     */
    @GET("/")
    Observable<String> getHomePage();

    /**
     * 请求检查服务器
     *
     * @param time 本地的毫秒数
     */
    @GET("/")
    Observable<String> checkStatus(@Query("time") long time);
}
