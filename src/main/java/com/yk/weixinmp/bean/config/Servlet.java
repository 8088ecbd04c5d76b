package com.yk.weixinmp.bean.config;

import lombok.Data;

/**
 * @description Servlet
 */
@Data
public class Servlet {

    /**
     * @description 文件上传配置
     */
    private Multipart multipart;

}
