/*
 * Wraps a single openid; Lombok @Data supplies accessors, equals and toString.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

/** 支付者 */
@Data
public class Payer {
    private String openid;
}
