package com.yk.weixinmp.bean.config;

import lombok.Data;

/**
 * @description 配置文件Bean
 */
@Data
public class ConfigBean {

    /**
     * @description 服务器配置
     */
    private Server server;

    /**
     * @description Spring配置
     */
    private Spring spring;

    /**
     * @description 微信公众号配置
     */
    private Wx wx;

    /**
     * @description 系统配置
     */
    private System system;

}
