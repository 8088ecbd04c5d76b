package com.yk.weixinmp.bean;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

/** 付款二维码参数 */
@Data
public class JsapiNative {
    //金额 分
    @NotNull(message = "金额不能为空")
    private Integer cost;
    //备注
    @NotBlank(message = "备注不能为空")
    private String mark;
}
