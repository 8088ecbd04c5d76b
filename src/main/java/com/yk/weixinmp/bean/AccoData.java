package com.yk.weixinmp.bean;

import lombok.Data;

/** 对账信息 */
@Data
public class AccoData {
  //用户微信的唯一标识
  private String openId;
  //对账主键
  private String paraId;
  //客户简称
  private String estaName;
  //账单起始日期
  private String starDate;
  //账单结束日期
  private String endDate;
  //本期金额
  private String cost;
}
