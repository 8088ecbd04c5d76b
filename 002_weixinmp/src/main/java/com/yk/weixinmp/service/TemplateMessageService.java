package com.yk.weixinmp.service;

import com.yk.weixinmp.bean.WeChatTemplate;
import com.yk.weixinmp.bean.WeixinResponse;

public interface TemplateMessageService {

    WeixinResponse sendTemplateMessage(WeChatTemplate weChatTemplate);

    void ListTemplate(String accessToken);
}
