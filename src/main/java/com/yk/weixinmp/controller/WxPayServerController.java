/*
 * Serves /wxPay/createrOrderJsapi when wx.enabledServer is true and wx.enabled is false, so it
 * never runs alongside WxPayController, which maps the same path. It logs the order to the member
 * system through LogAdd with a fresh trade number. On an OK status it returns the member system's
 * data as the payment parameters; otherwise it returns the member system's error message.
 */
package com.yk.weixinmp.controller;

import com.yk.weixinmp.bean.ServerResponseBean;
import com.yk.weixinmp.result.Result;
import com.yk.weixinmp.service.RequestYkService;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信支付
 */
@RestController
@RequestMapping("/wxPay")
@ConditionalOnProperty(name = "wx.enabledServer", havingValue = "true")
@ConditionalOnExpression("!${wx.enabled:false}")//wx.enabled为true时由WxPayController按服务商模式处理
public class WxPayServerController {

    private static final Logger log = LoggerFactory.getLogger(WxPayServerController.class);

    @Resource
    RequestYkService requestYkService;


    /**
     * 会员系统发起jsapi支付（服务商模式）
     * obj.open_id = this.userInfo.openid;
     * obj.amount = this.totals;
     * obj.id=this.useid
     * obj.type=this.type
     */
    @GetMapping("/createrOrderJsapi")
    public Result createrOrderJsapi(String open_id, int amount, String description, String id, String type) {
        String tradeNo = getTradeNo();
        ServerResponseBean serverResponseBean = requestYkService.LogAdd(id, open_id, type, String.valueOf(amount), tradeNo);
        log.warn("会员系统发起微信支付,id:{},订单号：{},金额：{},通知日志结果{}", id,tradeNo, amount, serverResponseBean);
        // Comparing from the literal sends a null status down the failure path instead of
        // throwing.
        if ("OK".equals(serverResponseBean.getStat())) {
            Object data = serverResponseBean.getData();
            log.warn("服务商模式：{}", data);
            return Result.ok(data);
        } else {
            log.error("会员系统发起微信支付失败:{}", serverResponseBean.getErrMsg());
            return Result.fail(serverResponseBean.getErrMsg());
        }

    }



    private static final AtomicLong lastTradeNo = new AtomicLong();

    // 同一毫秒内的订单号顺延，不重复
    String getTradeNo() {
        // Same rule as in WxPayController, the larger of last+1 and the current millisecond, so
        // numbers only increase; this counter is separate from WxPayController's, and only one of
        // the two controllers is active at a time.
        return String.valueOf(lastTradeNo.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
    }


}
