package com.yk.weixinmp.bean;

import lombok.Data;

/** 管理易服务器返回的会员校验结果 */
@Data
public class ClieUserChecBean {
    //状态 OK为成功
    private String stat;
    //错误信息
    private String errMsg;
    //会员信息
    private DataBean data;
    //用户微信的唯一标识
    private String openid;
    //网页授权access_token
    private String access_token;
}
