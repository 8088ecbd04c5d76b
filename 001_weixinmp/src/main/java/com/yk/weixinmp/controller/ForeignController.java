package com.yk.weixinmp.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.yk.weixinmp.bean.GenerateQrCode;
import com.yk.weixinmp.bean.WxJsonBean;
import com.yk.weixinmp.bean.WxMpProperties;
import com.yk.weixinmp.result.Result;
import com.yk.weixinmp.result.ResultCodeEnum;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 对外服务
 **/
@RestController
@RequestMapping("/api/login")
public class ForeignController {

    private static final Logger log = LoggerFactory.getLogger(ForeignController.class);

    @Resource
    WxMpProperties wxMpProperties;

    @Resource
    WeChatAccessTokenTask weChatAccessTokenTask;

    @Resource
    private RestTemplate restTemplate;

    @GetMapping("/generateQrCode")
    public Result generateQrCode(String id) {
        ObjectNode rootNode = new ObjectMapper().createObjectNode();
        rootNode.put("action_name", "QR_STR_SCENE").put("expire_seconds",wxMpProperties.getExpireSeconds());

        rootNode.putObject("action_info").putObject("scene").put("scene_str",id);

        HttpHeaders headers = new HttpHeaders();
        MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
        headers.setContentType(type);
        headers.add("Accept", MediaType.APPLICATION_JSON.toString());

        HttpEntity<String> formEntity = new HttpEntity<String>(rootNode.toString(), headers);
        String url = String.format("https://api.weixin.qq.com/cgi-bin/qrcode/create?access_token=%s",wxMpProperties.getAccessToken());

        WxJsonBean wxJsonBean = restTemplate.postForEntity(url, formEntity, WxJsonBean.class).getBody();
        String ticket="";
        log.info("生成公众号二维码 {}：  ", wxJsonBean);
        if(wxJsonBean.getTicket()!=null){
            try {
                ticket = URLEncoder.encode(wxJsonBean.getTicket(),"utf-8");
            } catch (UnsupportedEncodingException e) {
                return Result.fail(wxJsonBean);
            }
            GenerateQrCode generateQrCode = new GenerateQrCode();
            generateQrCode.setQrCodeUrl(String.format("https://mp.weixin.qq.com/cgi-bin/showqrcode?ticket=%s",ticket));
            generateQrCode.setId(id);
            return Result.ok(generateQrCode);
        }

        // 没有拿到 ticket 时刷新 access_token
        weChatAccessTokenTask.getRefreshToken();
        return Result.build("获取失败", ResultCodeEnum.FETCH_ACCESSTOKEN_FAILD);
    }



}
