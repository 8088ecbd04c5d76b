/*
 * Declares sending a WeChat template message and listing the account's templates for an access
 * token.
 */
package com.yk.weixinmp.service;

import com.yk.weixinmp.bean.WeChatTemplate;
import com.yk.weixinmp.bean.WeixinResponse;

/**
 * description : 模版消息接口
 *
 */
public interface TemplateMessageService {

    /**
     * description : 发送模版消息
     *
     */
    WeixinResponse sendTemplateMessage(WeChatTemplate weChatTemplate);

    void ListTemplate(String accessToken);
}
