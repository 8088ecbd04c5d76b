package com.yk.weixinmp.bean.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * @description Thymeleaf
 */
@Data
public class Thymeleaf {

    /**
     * @description 模板路径
     */
    private String prefix = "./static/";

    /**
     * @description 缓存
     */
    private boolean cache = false;

    /**
     * @description 检测模板
     */
    @JsonProperty("check-template")
    private boolean checkTemplate = false;

    /**
     * @description 检测模板路径
     */
    @JsonProperty("check-template-location")
    private boolean checkTemplateLocation = false;

}
