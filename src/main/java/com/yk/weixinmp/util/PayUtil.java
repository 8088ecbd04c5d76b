/*
 * Closes a Native-payment order through the WeChat Pay SDK's NativePayService, using the merchant
 * id from WxMpProperties. The bean exists only when wx.enabled is true. closeOrderNative reports
 * the outcome as an HTTP-style status instead of throwing: 204 when the SDK call returns, or the
 * status carried by the SDK's exception.
 */
package com.yk.weixinmp.util;

import com.wechat.pay.java.core.exception.ServiceException;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.CloseOrderRequest;
import com.yk.weixinmp.bean.WxMpProperties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 微信支付工具
 */
@Component
@ConditionalOnProperty(name = "wx.enabled", havingValue = "true")
public class PayUtil {
    private static final Logger log = LoggerFactory.getLogger(PayUtil.class);

    @Resource
    WxMpProperties wxMpProperties;
    @Resource
    NativePayService nativePayService;

    /**
     * 关闭订单，成功返回204，失败返回微信支付的http状态码
     */
    public int closeOrderNative(String outTradNo) {
        CloseOrderRequest request = new CloseOrderRequest();
        request.setMchid(wxMpProperties.getMchId());
        request.setOutTradeNo(outTradNo);
        try {
            nativePayService.closeOrder(request);
            return 204;
        } catch (ServiceException e) {
            log.error("关闭订单：{}，{}", outTradNo, e.getErrorMessage());
            return e.getHttpStatusCode();
        }
    }
}
