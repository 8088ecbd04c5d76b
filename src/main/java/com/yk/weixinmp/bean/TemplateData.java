/*
 * One template field value with an optional colour. The one-argument constructor leaves color
 * null.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

/** 模板消息中的一项数据 */
@Data
public class TemplateData {
    private String value;
    private String color;

    public TemplateData(String value) {
        this.value = value;
    }

    public TemplateData(String value, String color) {
        this.value = value;
        this.color = color;
    }
}
