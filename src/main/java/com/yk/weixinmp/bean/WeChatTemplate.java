package com.yk.weixinmp.bean;

import java.util.Map;

import lombok.Data;

/** 模板消息 */
@Data
public class WeChatTemplate {
    //接收者openid
    private String touser;
    //模板ID
    private String template_id;
    //模板跳转链接
    private String url;
    //模板数据
    private Map<String, TemplateData> data;
}
