/*
 * Registers two Spring MVC interceptors. The login interceptor covers order and page requests and
 * the user-openid lookup, except for the listed public pages and static resources. The HTML
 * interceptor covers four specific HTML pages. For each interceptor, a path that matches an
 * exclude pattern is skipped even if it also matches an include pattern.
 */
package com.yk.weixinmp.config;

import com.yk.weixinmp.Interceptor.HtmlInterceptor;
import com.yk.weixinmp.Interceptor.LoginInterceptor;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 拦截器配置
 *
 */
@Configuration
public class MyMvcConfig implements WebMvcConfigurer {

    @Resource
    private LoginInterceptor loginInterceptor;

    @Resource
    private HtmlInterceptor htmlInterceptor;

    /**
     * Interceptors run in the order they are registered, so on a path matched by both,
     * loginInterceptor's preHandle runs before htmlInterceptor's.
     */
    @Override

    public void addInterceptors(InterceptorRegistry registry) {
        /**
         * addPathPatterns()  是指需要拦截的地址
         * excludePathPatterns() 是指不需要拦截的地址
         */
        registry.addInterceptor(loginInterceptor)
                .addPathPatterns("/order/**","/page/**", "/getUserOpenid")
                .excludePathPatterns("/page/getClieUserChec", "/page/accoDetaResult","/page/orderInfo","/","/error/**", "/**.js", "/login","/**.html","/css/**", "/images/**", "/js/**", "/fonts/**");

        // htmlInterceptor注册拦截器
        registry.addInterceptor(htmlInterceptor)
                //要拦截的页面地址
                .addPathPatterns("/index/index.html","/deli/deli.html", "/setu/setu.html", "/acc/acc.html")
                .excludePathPatterns("/","/error/**", "/**.js", "/login","/**.html","/css/**", "/images/**", "/js/**", "/fonts/**");
    }
}
