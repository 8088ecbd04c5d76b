package com.yk.weixinmp.bean.config;

import lombok.Data;

/**
 * @description Spring
 */
@Data
public class Spring {

    /**
     * @description Servlet配置
     */
    private Servlet servlet;

    /**
     * @description 模板
     */
    private Thymeleaf thymeleaf;

}
