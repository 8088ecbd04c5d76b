package com.yk.weixinmp.bean;

import lombok.Data;

/** 关键字回复查询 */
@Data
public class KeyBean {
    //关键字，多个用;分隔
    private String msg;
    //类型 KEY关键字 ATTE关注 FAIL超长
    private String type;
}
