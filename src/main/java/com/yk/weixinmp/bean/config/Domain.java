package com.yk.weixinmp.bean.config;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * @description 域名证书（腾讯云）
 */
@Data
public class Domain {

    /**
     * @description 域名
     */
    @NotBlank(message = "域名不能为空")
    private String name;

    /**
     * @description 腾讯云SecretId
     */
    @NotBlank(message = "SecretId不能为空")
    private String secretId;

    /**
     * @description 腾讯云SecretKey
     */
    @NotBlank(message = "SecretKey不能为空")
    private String secretKey;

    /**
     * @description 证书ID
     */
    @NotBlank(message = "证书ID不能为空")
    private String certificateId;

}
