/*
 * Lombok @Data holder for an order's payer, trade state, transaction id and amounts; the Integer
 * amounts may be null.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

@Data
public class OrderDetails {
    private String openId;
    private String successTime;
    private String tradeState;
    private String tradeStateDesc;
    private String transactionId;
    private Integer payerTotal;
    private Integer total;
}
