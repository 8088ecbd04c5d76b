package com.yk.weixinmp.bean;

import lombok.Data;

/** 业务单信息 */
@Data
public class BusiInfo {
  //用户微信的唯一标识
  private String openId;
  //业务单主键
  private String id;
  //编号
  private String code;
  //客户简称
  private String estaName;
  //业务员
  private String mngName;
  //签收时间
  private String signTime;
  //金额
  private String cost;
  //明细行数
  private String itemCoun;
}
