/*
 * Creates temporary WeChat public-account QR codes whose scene string is the caller's id, using
 * the access token held in WxMpProperties and the shared RestTemplate. A reply without a ticket is
 * treated as a token problem: the call asks WeChatAccessTokenTask to refresh the token and still
 * reports failure. The caller must therefore ask again once the new token is in place.
 */
package com.yk.weixinmp.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.yk.weixinmp.bean.GenerateQrCode;
import com.yk.weixinmp.bean.WxJsonBean;
import com.yk.weixinmp.bean.WxMpProperties;
import com.yk.weixinmp.result.Result;
import com.yk.weixinmp.result.ResultCodeEnum;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/api/login")
@CrossOrigin
public class ForeignController {
    private static final Logger log = LoggerFactory.getLogger(ForeignController.class);
    @Resource
    WxMpProperties wxMpProperties;

    @Resource
    WeChatAccessTokenTask weChatAccessTokenTask;

    @Resource
    private RestTemplate restTemplate;

    /**生成二维码
     * action_name	二维码类型，QR_SCENE为临时,QR_LIMIT_SCENE为永久,QR_LIMIT_STR_SCENE为永久的字符串参数值
     * scene_str	场景值ID（字符串形式的ID），字符串类型，长度限制为1到64
     * 获取失败时刷新access_token
     */
    @GetMapping("/generateQrCode")
    public Result generateQrCode(String id){
        // The body sent is
        // {"action_name":"QR_STR_SCENE","expire_seconds":<configured>,"action_info":{"scene":{"scene_str":id}}},
        // the temporary string-scene type, so the code lapses after the configured seconds.
        ObjectNode rootNode = new ObjectMapper().createObjectNode();
        rootNode.put("action_name", "QR_STR_SCENE").put("expire_seconds", wxMpProperties.getExpireSeconds());
        ObjectNode node = rootNode.putObject("action_info").putObject("scene");
        node.put("scene_str", id);
        HttpHeaders headers = new HttpHeaders();
        // JSON with an explicit UTF-8 charset, so non-ASCII ids reach WeChat unchanged.
        MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
        headers.setContentType(type);
        headers.add("Accept", MediaType.APPLICATION_JSON.toString());

        HttpEntity<String> formEntity = new HttpEntity<>(rootNode.toString(), headers);
        String url=String.format("https://api.weixin.qq.com/cgi-bin/qrcode/create?access_token=%s",wxMpProperties.getAccessToken());
        WxJsonBean wxJsonBean = restTemplate.postForEntity(url, formEntity, WxJsonBean.class).getBody();
        String ticket="";
        log.info("生成公众号二维码 {}：id:{}",wxJsonBean,id);
        // A reply without a ticket is taken as WeChat's error shape.
        if (wxJsonBean.getTicket() != null){
            // The ticket is URL-encoded because it becomes a query value in the showqrcode image
            // address.
            ticket=URLEncoder.encode(wxJsonBean.getTicket(), StandardCharsets.UTF_8);
            GenerateQrCode generateQrCode=new GenerateQrCode();
            // The id 000 gets the url field of WeChat's reply instead of the image link; every
            // other id gets the showqrcode image address built from the ticket.
            if ("000".equals(id)){
                generateQrCode.setQrCodeUrl(wxJsonBean.getUrl());
            }else{
                generateQrCode.setQrCodeUrl(String.format("https://mp.weixin.qq.com/cgi-bin/showqrcode?ticket=%s",ticket));
            }

            generateQrCode.setId(id);
            return Result.ok(generateQrCode);
        }else{
            // The refresh is only triggered here; this request still ends with the failure result
            // below.
            weChatAccessTokenTask.getRefreshToken();
        }
        return Result.build("获取失败", ResultCodeEnum.FETCH_ACCESSTOKEN_FAILD);
    }

}
