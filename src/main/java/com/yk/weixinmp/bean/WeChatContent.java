package com.yk.weixinmp.bean;

/** 微信消息与事件类型 */
public class WeChatContent {
    //文本消息
    public static final String REQ_MESSAGE_TYPE_TEXT = "text";
    //事件推送
    public static final String REQ_MESSAGE_TYPE_EVENT = "event";
    //关注
    public static final String EVENT_TYPE_SUBSCRIBE = "subscribe";
    //取消关注
    public static final String EVENT_TYPE_UNSUBSCRIBE = "unsubscribe";
    //已关注用户扫描带参数二维码
    public static final String EVENT_TYPE_SCAN = "SCAN";
    //上报地理位置
    public static final String EVENT_TYPE_LOCATION = "LOCATION";
    //点击菜单
    public static final String EVENT_TYPE_CLICK = "CLICK";
}
