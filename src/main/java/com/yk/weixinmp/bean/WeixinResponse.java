/*
 * Send result: errcode, errmsg and a Long msgid, all nullable wrappers.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

/** 模板消息发送结果 */
@Data
public class WeixinResponse {
    private Integer errcode;
    private String errmsg;
    private Long msgid;
}
