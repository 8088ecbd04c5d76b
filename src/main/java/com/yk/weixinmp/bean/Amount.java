/*
 * Integer totals with currency codes; Lombok @Data supplies accessors, equals and hashCode.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

@Data
public class Amount {
    private int payer_total;
    private int total;
    private String currency;
    private String payer_currency;
}
