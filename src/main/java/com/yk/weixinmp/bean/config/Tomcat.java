package com.yk.weixinmp.bean.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * @description Tomcat
 */
@Data
public class Tomcat {

    /**
     * @description 表单POST最大大小
     */
    @JsonProperty("max-http-form-post-size")
    private String maxHttpFormPostSize = "100MB";

}
