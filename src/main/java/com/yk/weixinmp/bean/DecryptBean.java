/*
 * Holds transaction fields as strings plus nested Amount and Payer objects; Lombok @Data generates
 * accessors, equals, hashCode and toString, all following the nested objects too.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

@Data
public class DecryptBean {
    private String transaction_id;
    private Amount amount;
    private String mchid;
    private String trade_state;
    private String bank_type;
    private String success_time;
    private Payer payer;
    private String out_trade_no;
    private String appid;
    private String trade_state_desc;
    private String trade_type;
    private String attach;
}
