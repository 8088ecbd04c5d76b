package com.yk.weixinmp.config;

import com.yk.weixinmp.Interceptor.LoginServerInterceptor;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 承接服务器配置
 */
@Configuration
public class MyServerConfig implements WebMvcConfigurer {
    @Resource
    private LoginServerInterceptor loginServerInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        /**
         * addPathPatterns()  是指需要拦截的地址
         * excludePathPatterns() 是指不需要拦截的地址
         */
        registry.addInterceptor(loginServerInterceptor)
                .addPathPatterns("/api/config/**")
                .excludePathPatterns("/api/config/login", "/api/config/loginVerify", "/api/config/getSslConfig");
    }
}
