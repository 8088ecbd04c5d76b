package com.yk.weixinmp.bean.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @description SSL配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "server.ssl")
public class Ssl {

    /**
     * @description 证书文件
     */
    private String keyStore;

    /**
     * @description 证书密码
     */
    private String keyStorePassword;

    /**
     * @description 域名证书
     */
    private Domain domain;

}
