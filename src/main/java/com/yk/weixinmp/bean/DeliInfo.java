package com.yk.weixinmp.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** 送货信息 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DeliInfo {
  //用户微信的唯一标识
  private String openId;
  //送货安装主键
  private String id;
  //编号
  private String code;
  //客户简称
  private String estaName;
  //收货帐户简称
  private String receName;
  //送货方式 送货/自送/自提
  private String deliMode;
  //送货地址
  private String addr;
  //送货时间
  private String deliDate;
  //班别名称
  private String bbCode;
  //签收人
  private String signName;
  //签收时间
  private String signTime;
  //处理结果
  private String signType;
  //说明
  private String mark;
  //客户联系人
  private String linkMan;
}
