/*
 * Lombok generates accessors for the errcode/errmsg pair; missing keys stay null.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

/** 菜单接口返回结果 */
@Data
public class MenuReturn {
    private Integer errcode;
    private String errmsg;
}
