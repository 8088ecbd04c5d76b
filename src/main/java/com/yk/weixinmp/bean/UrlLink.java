/*
 * errcode and url_link use the JSON key names as they stand, so they bind directly.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

/** 小程序URL Link */
@Data
public class UrlLink {
    private Integer errcode;
    private String url_link;
}
