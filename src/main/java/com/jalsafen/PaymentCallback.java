package com.jalsafen;

/**
 * 支付结果回调接口
 */
public interface PaymentCallback {

    /**
     * 处理支付结果
     * @param result 支付是否成功
     */
    public void PayedCallback(boolean result);
    
}
