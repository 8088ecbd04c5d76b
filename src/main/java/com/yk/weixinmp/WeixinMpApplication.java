/*
 * Starts the Spring Boot application with scheduling enabled and supplies the servlet web server
 * factory. When server.http.enabled is true, the Tomcat factory gets one extra NIO HTTP/1.1
 * connector on server.http.port, in addition to the connector Spring Boot builds from its usual
 * server settings.
 */
package com.yk.weixinmp;

import org.apache.catalina.connector.Connector;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * @SpringBootApplication是一个组合注解：
 * @EnableAutoConfiguration 根据classpath的依赖包自动完成配置，如Web开发就会配置Web服务相关的bean，JDBC开发就会配置JDBC相关的bean。
 *
 * @ComponentScan 组件扫描，默认扫描当前类所在包下的所有带Spring Bean注解的类，
 * 如 @Component,@Repository,@Controller,@Service,@Configuration等，大家没事的时候可以把这些注解打开看看，它们本身也是组合注解。
 */
@EnableScheduling
@SpringBootApplication
public class WeixinMpApplication {

    /**
     * Defaults to false, so without the property only the primary connector is opened.
     */
    @Value("${server.http.enabled:false}")
    private boolean enabled;

    /**
     * Defaults to 80; it must differ from the primary server port, or both connectors would try to
     * bind the same port.
     */
    @Value("${server.http.port:80}")
    private int port;

    public static void main(String[] args) {
        SpringApplication.run(WeixinMpApplication.class, args);
    }

    /**
     * Tomcat容器，开启时额外添加一个http连接器
     */
    @Bean
    public ServletWebServerFactory servletContainer() {
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
        // The fields are injected before this @Bean method runs, so enabled and port already hold
        // the property values here.
        if (enabled) {
            tomcat.addAdditionalTomcatConnectors(createStandardConnector());
        }
        return tomcat;
    }

    // 创建监听配置端口的http连接器
    private Connector createStandardConnector() {
        Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        connector.setPort(port);
        return connector;
    }
}
