/*
 * Request bean carrying one orderInfo string with the inherited callId. Setter and getter turn
 * null into "", and toString omits callId.
 */
package com.aldatra.flashmp.core.bean;

/**
 * Method请求-发起支付宝支付的业务对象
 */
public class MethodAliPayBean extends BaseMethodBean {
    private String orderInfo;

    public String getOrderInfo() {
        return orderInfo == null ? "" : orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo == null ? "" : orderInfo;
    }

    @Override
    public String toString() {
        return "MethodAliPayBean{" +
                "orderInfo='" + orderInfo + '\'' +
                '}';
    }
}
