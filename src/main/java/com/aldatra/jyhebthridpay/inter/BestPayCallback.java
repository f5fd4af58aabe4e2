package com.aldatra.jyhebthridpay.inter;

/**
 * Receives the payment outcome as a plain string; PbAppPayActivity sends only "支付成功" or "支付失败".
 */
public interface BestPayCallback {

    /**
     * 网银点击支付回调
     *
     * @param message 返回支付结果
     */
    public void bestPayCallback(String message);

}
