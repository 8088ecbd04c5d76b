/*
 * Jackson maps the snake_case keys of the token reply onto the camelCase fields through
 * @JsonProperty.
 */
package com.yk.weixinmp.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/** 微信接口调用凭证 */
@Data
public class AccessToken {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("expires_in")
    private Integer expiresIn;
    //错误码，成功时微信不返回，为0
    private int errcode;
    private String errmsg;
}
