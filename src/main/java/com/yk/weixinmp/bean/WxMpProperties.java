package com.yk.weixinmp.bean;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 公众号与微信支付配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "wx")
public class WxMpProperties {
    /** 公众号appId */
    private String appId;
    /** 公众号appSecret */
    private String secret;
    /** 服务器配置的token */
    private String token;
    /** 消息加解密密钥EncodingAESKey */
    private String aesKey;
    /** 定时刷新的access_token */
    private String accessToken;
    /** 临时二维码有效时间（秒） */
    private Integer expireSeconds;
    /** 商户号 */
    private String mchId;
    /** 商户证书序列号 */
    private String mchSerialNo;
    /** 商户私钥文件路径 */
    private String pemPath;
    /** APIv3密钥 */
    private String apiV3key;
    /** 是否服务商模式 */
    private boolean enabledServer;
}
