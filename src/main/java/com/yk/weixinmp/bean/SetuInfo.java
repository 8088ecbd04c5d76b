package com.yk.weixinmp.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** 安装信息 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SetuInfo {
  //用户微信的唯一标识
  private String openId;
  //客户安装主键
  private String id;
  //编号
  private String code;
  //客户简称
  private String estaName;
  //收货帐户简称
  private String receName;
  //班别名称
  private String bbCode;
  //安装地址
  private String addr;
  //安装要求
  private String requ;
  //安装单下单日期
  private String billTime;
  //计划安装日期
  private String planTime;
  //完成日期
  private String compTime;
  //说明
  private String mark;
  //客户联系人
  private String linkMan;
}
