package com.yk.weixinmp.bean.config;

import lombok.Data;

/**
 * @description 服务器
 */
@Data
public class Server {

    /**
     * @description 服务端口
     */
    private int port = 443;

    /**
     * @description http
     */
    private Http http;

    /**
     * @description SSL配置
     */
    private Ssl ssl;

    /**
     * @description Tomcat
     */
    private Tomcat tomcat;

}
