package com.yk.weixinmp.bean.config;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * @description 微信公众号
 */
@Data
public class Wx {

    /**
     * @description 公众号appId
     */
    @NotBlank(message = "appId不能为空")
    private String appId;

    /**
     * @description 公众号appSecret
     */
    @NotBlank(message = "secret不能为空")
    private String secret;

    /**
     * @description 服务器配置的token
     */
    @NotBlank(message = "token不能为空")
    private String token;

    /**
     * @description 消息加解密密钥
     */
    private String aesKey;

}
