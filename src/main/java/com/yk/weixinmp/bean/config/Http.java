package com.yk.weixinmp.bean.config;

import lombok.Data;

/**
 * @description http
 */
@Data
public class Http {

    /**
     * @description 是否开启http服务
     */
    private boolean enabled = false;

    /**
     * @description http服务器端口
     */
    private int port = 80;

}
