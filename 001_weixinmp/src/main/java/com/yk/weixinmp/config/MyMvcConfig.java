package com.yk.weixinmp.config;

import com.yk.weixinmp.Interceptor.HtmlInterceptor;
import com.yk.weixinmp.Interceptor.LoginInterceptor;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class MyMvcConfig implements WebMvcConfigurer {

    @Resource
    private LoginInterceptor loginInterceptor;
    @Resource
    private HtmlInterceptor htmlInterceptor;
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(loginInterceptor).addPathPatterns("/order/**","/page/**","/getUserOpenid");
        registry.addInterceptor(htmlInterceptor).addPathPatterns("/index/index.html","/deli/deli.html","/setu/setu.html","/acc/acc.html");
    }

}
