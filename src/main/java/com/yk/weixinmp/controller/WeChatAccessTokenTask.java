/*
 * Periodically fetches a WeChat API access token with the app id and secret held in
 * WxMpProperties, and stores it back on that shared bean. refreshToken is the scheduled entry
 * point and calls getRefreshToken only when an app id is configured. After a successful fetch,
 * getRefreshToken also asks TemplateMessageService to list templates for as long as no bind
 * template id is set.
 */
package com.yk.weixinmp.controller;

import com.yk.weixinmp.bean.AccessToken;
import com.yk.weixinmp.bean.TemplateMessageProperties;
import com.yk.weixinmp.bean.WeChatErrorCode;
import com.yk.weixinmp.bean.WxMpProperties;
import com.yk.weixinmp.service.TemplateMessageService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Configuration
@EnableScheduling
public class WeChatAccessTokenTask {
    private static final Logger log = LoggerFactory.getLogger(WeChatAccessTokenTask.class);
    @Resource
    TemplateMessageProperties templateMessageProperties;
    @Resource
    private RestTemplate restTemplate;

    @Resource
    private WxMpProperties wxMpProperties;
    @Resource
    private TemplateMessageService templateMessageService;

    // Refreshes the access token shortly before its two-hour lifetime runs out
    @Scheduled(initialDelay = 2000, fixedDelay = 7100000)
    public void refreshToken() {
        // With no app id configured, the run does nothing. The boolean from getRefreshToken is
        // discarded here, so a failed fetch shows up only in the error log.
        if (wxMpProperties.getAppId() != null) {
            getRefreshToken();
        }
    }

    public boolean getRefreshToken() {
        AccessToken accessToken = restTemplate.getForObject(String.format(
                "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s", wxMpProperties.getAppId(), wxMpProperties.getSecret()), AccessToken.class);
        // A non-zero errcode returns before setAccessToken. The previously stored token stays in
        // place until the next run, 7100 seconds after this one ends.
        if (accessToken.getErrcode() != 0) {
            log.error("\u914d\u7f6e\u516c\u4f17\u53f7\u9519\u8bef\uff1a{}", WeChatErrorCode.fromCode(accessToken.getErrcode(), accessToken.getErrmsg()));
            return false;
        }
        log.info("\u5df2\u83b7\u53d6accessToken");
        wxMpProperties.setAccessToken(accessToken.getAccessToken());
        // The check repeats on every refresh, so the template listing is requested each time while
        // bindId stays null.
        if (templateMessageProperties.getBindId() == null) {
            log.info("\u83b7\u53d6\u6a21\u7248id");
            templateMessageService.ListTemplate(accessToken.getAccessToken());
        }
        return true;
    }

}
