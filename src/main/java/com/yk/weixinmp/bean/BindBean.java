package com.yk.weixinmp.bean;

import lombok.Data;

/** 会员注册信息 */
@Data
public class BindBean {
  //用户微信的唯一标识
  private String openId;
  //注册手机号
  private String tel;
  //申请人
  private String name;
  //客户名称
  private String estaName;
}
