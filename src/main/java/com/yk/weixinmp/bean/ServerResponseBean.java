package com.yk.weixinmp.bean;

import lombok.Data;

/** 管理易服务器返回结果 */
@Data
public class ServerResponseBean {
    //状态 OK为成功
    private String stat;
    //错误信息
    private String errMsg;
    //返回数据
    private Object data;
}
