/*
 * Fields keep the snake_case key names, so JSON binds without any annotations.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

/** 网页授权code换取的access_token */
@Data
public class TokenBean {
    private String access_token;
    private String openid;
}
