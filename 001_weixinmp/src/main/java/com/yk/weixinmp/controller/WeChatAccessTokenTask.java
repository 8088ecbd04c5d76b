package com.yk.weixinmp.controller;

import com.yk.weixinmp.bean.AccessTicket;
import com.yk.weixinmp.bean.AccessToken;
import com.yk.weixinmp.bean.WxMpProperties;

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
    private RestTemplate restTemplate;

    @Resource
    private WxMpProperties wxMpProperties;

    //1000毫秒=1秒，7100 * 1000约为1小时58分
    @Scheduled(initialDelay=2000, fixedDelay=7100 * 1000)
    public void refreshToken() {
        getRefreshToken();
    }
    public void getRefreshToken(){
        AccessToken accessToken = restTemplate.getForObject(String.format("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s", wxMpProperties.getAppId(), wxMpProperties.getSecret()), AccessToken.class);
        log.info("已获取accessToken");
        wxMpProperties.setAccessToken(accessToken.getAccessToken());
        AccessTicket accessTicket = restTemplate.getForObject(String.format("https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=%s&type=jsapi", accessToken.getAccessToken()), AccessTicket.class);
        log.info("已获取js的accessTicket");
        wxMpProperties.setJsapiTicket(accessTicket.getTicket());
    }
}
