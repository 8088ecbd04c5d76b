package com.yk.weixinmp.controller;

import com.yk.weixinmp.bean.ServerResponseBean;
import com.yk.weixinmp.bean.WxMpProperties;
import com.yk.weixinmp.result.Result;
import com.yk.weixinmp.service.RequestYkService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
public class WxPayController1 {

    private static final Logger log = LoggerFactory.getLogger(WxPayController1.class);

    @Resource
    WxMpProperties wxMpProperties;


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
        if (wxMpProperties.isEnabledServer()) {
            Object data = serverResponseBean.getData();
            log.warn("服务商模式：{}", data);
            return Result.ok(data);
        } else {
            log.error("会员系统发起微信支付失败:{}", serverResponseBean.getErrMsg());
            return Result.fail(serverResponseBean.getErrMsg());
        }

    }



    String getTradeNo() {
        return String.valueOf(System.currentTimeMillis());
    }


}
