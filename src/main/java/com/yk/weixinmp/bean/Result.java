/*
 * Carries a message plus a nested UrlLink; distinct from the generic result.Result.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

/** 短信服务器生成URL Link的返回结果 */
@Data
public class Result {
    private String message;
    private UrlLink data;
}
