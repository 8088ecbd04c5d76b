/*
 * Exposes one RestTemplate bean built from Spring Boot's RestTemplateBuilder, so every injection
 * point shares one client, which tests bind a mock server to.
 */
package com.yk.weixinmp.config;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * 调用微信、管理易服务器的http客户端
 */
@Configuration
public class RestTemplateConfig {

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }
}
