package com.yk.weixinmp.config;

import com.yk.weixinmp.Interceptor.ImageInterceptor;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
class MyPicConfig implements WebMvcConfigurer {
    private static final Logger log = LoggerFactory.getLogger(MyPicConfig.class);
    @Resource
    private ImageInterceptor imageInterceptor;

    @Value("${system.image:/upload2/**,/upload/**}")
    private String listImage;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(imageInterceptor)
                .addPathPatterns(listImage.split(","));
    }
}
