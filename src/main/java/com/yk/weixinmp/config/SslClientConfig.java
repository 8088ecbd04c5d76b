/*
 * Creates one shared Tencent Cloud SSL API client, and only when server.ssl.domain.enabled is
 * exactly "true". The client's credentials come from two properties.
 * ConfigController.checkedCredential builds an equivalent client per request from submitted values
 * instead of using this bean.
 */
package com.yk.weixinmp.config;

import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.ssl.v20191205.SslClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
//配置解耦
@ConditionalOnProperty(name = "server.ssl.domain.enabled", havingValue = "true")
public class SslClientConfig {

    /**
     * When these properties are absent the literal default "123" is used, so the bean is still
     * created and only fails once it calls the API.
     */
    @Value("${server.ssl.domain.secretId:123}")
    private String SecretId;

    @Value("${server.ssl.domain.secretKey:123}")
    private String SecretKey;

    @Bean
    public SslClient sslClient() {
        Credential cred = new Credential(SecretId, SecretKey);
        HttpProfile httpProfile = new HttpProfile();
        httpProfile.setEndpoint("ssl.tencentcloudapi.com");
        ClientProfile clientProfile = new ClientProfile();
        clientProfile.setHttpProfile(httpProfile);
        // The region argument is an empty string; only the endpoint is set.
        return new SslClient(cred, "", clientProfile);
    }
}
