package com.teldefen.basiclibrary.network_control;

/**
 * <p>
 * 检查网路结果监听器
 */
public interface NetworkListener {
    /**
     * 检查结果
     */
    void onNetworkChanged();
}
