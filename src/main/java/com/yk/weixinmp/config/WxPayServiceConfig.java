/*
 * Builds the WeChat Pay SDK setup when wx.enabled is "true". One RSAAutoCertificateConfig is built
 * from the merchant fields of WxMpProperties. The JSAPI, native-pay and refund services are then
 * built on top of it. If building the config throws, the error is logged and config() returns
 * null, and each service method then also returns null.
 */
package com.yk.weixinmp.config;

import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAAutoCertificateConfig;
import com.wechat.pay.java.service.payments.jsapi.JsapiServiceExtension;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.refund.RefundService;
import com.yk.weixinmp.bean.WxMpProperties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "wx.enabled", havingValue = "true")
public class WxPayServiceConfig {
    private static final Logger log = LoggerFactory.getLogger(WxPayServiceConfig.class);

    @Resource
    WxMpProperties properties;

    @Bean
    public JsapiServiceExtension jsapiServiceExtension() {
        // Inside a @Configuration class, calls to config() go through Spring's proxy and return
        // the container's single Config bean. The null check and the builder therefore see the
        // same object, and the certificate config is built once rather than per call.
        if(config() != null){
            return new JsapiServiceExtension.Builder().config(config()).build();
        }
        return null;
    }

    @Bean
    public NativePayService nativePayService() {
        if(config() != null){
            return new NativePayService.Builder().config(config()).build();
        }
        return null;
    }

    @Bean
    public RefundService refundService() {
        if(config() != null){
            return new RefundService.Builder().config(config()).build();
        }
        return null;
    }

    @Bean
    public Config config(){
        try {
            // The private key is read from the file at pemPath. ConfigController.checkedWxPay uses
            // the same builder chain to test submitted values.
            return new RSAAutoCertificateConfig.Builder()
                    .merchantId(properties.getMchId())
                    .privateKeyFromPath(properties.getPemPath())
                    .merchantSerialNumber(properties.getMchSerialNo())
                    .apiV3Key(properties.getApiV3key())
                    .build();
        }catch (Exception e){
            // Only the merchant id and key path are logged, together with the exception message,
            // not the key or API v3 secret.
            log.error("微信支付配置异常,请检查配置文件:{}、证书等:{}、支付异常信息：{}",
                    properties.getMchId(), properties.getPemPath(), e.getMessage());
            return null;
        }
    }
}
