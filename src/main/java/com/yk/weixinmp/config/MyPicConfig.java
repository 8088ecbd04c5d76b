package com.yk.weixinmp.config;

import com.yk.weixinmp.Interceptor.ImageInterceptor;

import java.io.File;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 上传目录与静态资源映射
 **/
@Configuration
class MyPicConfig implements WebMvcConfigurer {
    private static final Logger log = LoggerFactory.getLogger(MyPicConfig.class);
    @Resource
    private ImageInterceptor imageInterceptor;

    @Value("${system.image:/upload2/**,/upload/**}")
    private String listImage;

    @Value("${spring.thymeleaf.prefix:classpath:/static/}")
    String prefix;
    @Value("${system.serverPath:/GLY_AD/webapps/gly}")
    String serverPath;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(imageInterceptor)
                .addPathPatterns(listImage.split(","));
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        File file=new File(System.getProperty("user.dir"));
        String strParentDirectory = file.getParent();
        String path=strParentDirectory+serverPath;
        registry.addResourceHandler("/upload2/**").addResourceLocations("file:"+path+File.separator+"upload2"+File.separator);
        registry.addResourceHandler("/upload/**").addResourceLocations("file:"+path+File.separator+"upload"+File.separator);
        // prefix defaults to classpath:/static/, so static files come from the classpath unless
        // spring.thymeleaf.prefix points elsewhere.
        registry.addResourceHandler("/static/**").addResourceLocations(prefix);
    }
}
