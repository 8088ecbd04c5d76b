package com.yk.weixinmp.bean.config;

import lombok.Data;

/**
 * @description 系统配置
 */
@Data
public class System {

    /**
     * @description 服务器地址
     */
    private String serverUrl;

    /**
     * @description 微信服务器地址
     */
    private String wxServerUrl;

    /**
     * @description 是否开启关键字
     */
    private boolean keyword = false;

    /**
     * @description 短信接口地址
     */
    private String smsServerUrl;

}
