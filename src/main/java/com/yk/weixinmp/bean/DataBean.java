/*
 * Lombok @Data holder of six user-related strings, all null until set.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

@Data
public class DataBean {
    private String userId;
    private String userName;
    private String linkman;
    private String phon;
    private String statCode;
    private String calcCode;
}
