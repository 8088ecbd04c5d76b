package com.yk.weixinmp.bean.config;

import lombok.Data;

/**
 * @description 文件上传
 */
@Data
public class Multipart {

}
