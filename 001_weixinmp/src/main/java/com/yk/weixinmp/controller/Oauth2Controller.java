package com.yk.weixinmp.controller;

import com.alibaba.fastjson.JSON;
import com.yk.weixinmp.bean.ClieUserChecBean;
import com.yk.weixinmp.bean.ServerParam;
import com.yk.weixinmp.bean.TokenBean;
import com.yk.weixinmp.bean.WxMpProperties;
import com.yk.weixinmp.result.Result;
import com.yk.weixinmp.util.BrowserUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 获取用户信息
 **/
@RestController
public class Oauth2Controller {

    private static final Logger log = LoggerFactory.getLogger(Oauth2Controller.class);
    @Resource
    WxMpProperties wxMpProperties;
    @Value("${system.wxServerUrl}")
    String wxServerUrl;
    @Value("${wx.appId}")
    String appId;
    @Resource
    ServerParam serverParam;
    @Resource
    private RestTemplate restTemplate;


    /**
     * 获取用户openid
     * @param code
     * @return
     */
    @GetMapping("/getuserinfo")
    public Object getuserinfo(HttpServletRequest request, @RequestParam String code) {
        String url="https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
    
        //通过微信服务端获取openid
        url=String.format(url, wxMpProperties.getAppId(),wxMpProperties.getSecret(),code);
          String str = restTemplate.getForObject(url, String.class);
        
        TokenBean tokenBean = JSON.parseObject(str, TokenBean.class);
       
        if(tokenBean.getOpenid()!=null){
            log.info("tokenBean.getOpenid()：{}",tokenBean.getOpenid());
            request.getSession().setAttribute("openid",tokenBean.getOpenid());
            ClieUserChecBean checBean = new ClieUserChecBean();
            try {
                checBean = ClieUserChec(tokenBean.getOpenid());
                log.info("checBean：{}",checBean);
                checBean.setOpenid(tokenBean.getOpenid());
                checBean.setAccess_token(tokenBean.getAccess_token());
                if("OK".equals(checBean.getStat())){
                    return Result.ok(checBean);
                }else{
                    return Result.fail(str);
                }
            }catch (Exception e){
                checBean.setOpenid(tokenBean.getOpenid());
                return Result.ok(checBean);
            }
            
        }else{
            log.info("getOpenid()：{}",tokenBean.getOpenid());
            return Result.fail(str);
        }
    }

    @GetMapping("/getSnsUserinfo")
    public Result getSnsUserinfo(HttpServletRequest request,String accessToken){
        String str1=null;
        String openid = (String)request.getSession().getAttribute("openid");
        if(openid!=null){
            String url="https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=zh_CN";
            url=String.format(url, accessToken,openid);
            str1 = restTemplate.getForObject(url, String.class);
            return Result.ok(str1);
        }else{
            return Result.fail();
        }
    }

    /**
     * 生成微信网页授权地址
     * @param
     */
    @GetMapping("/authorize")
    public Result authorize(HttpServletRequest request, String redirectUri,String state) {
          BrowserUtil.isWXbrowser(request);
        if(state==null){
            state="1000";
        }
        String url="https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_userinfo&state=%s#wechat_redirect";
        url=String.format(url, appId, URLEncoder.encode(redirectUri,StandardCharsets.UTF_8),state);
        log.info("redirectUri：{}； url:{}",redirectUri,url);
        
        return Result.ok(url);
    }


    @GetMapping("/getUserOpenid")
    public Result getContext(HttpServletRequest request) {
        String openid =(String) request.getSession().getAttribute("openid");
        log.info("openid：{}",openid);
        if(openid==null) {
            Boolean isWxBrowser = BrowserUtil.isWXbrowser(request);
            return Result.fail(isWxBrowser);
        }else {
            ClieUserChecBean checBean = ClieUserChec(openid);
            if ("OK".equals(checBean.getStat())) {
                checBean.setOpenid(openid);
                return Result.ok(checBean);
            } else {
                return Result.fail();
            }
        }
    }


    @GetMapping("/getContextOpenid")
    public Result getContextOpenid(String id, HttpServletRequest request) {
        String openid = (String)request.getServletContext().getAttribute(id);
        if(openid!=null){
            request.getSession().setAttribute("openid",openid);
            request.getServletContext().removeAttribute(id);
            ClieUserChecBean checBean = ClieUserChec(openid);
            if("OK".equals(checBean.getStat())){
                checBean.setOpenid(openid);
                return Result.ok(checBean);
            }else{
                return Result.fail();
            }
        }else{
            return Result.fail();
        }
    }

    public ClieUserChecBean ClieUserChec(String openid){
        String url = String.format(serverParam.getServerUrl() + "?open_id=%s", "ClieUserChec.ihtm", openid);
        ClieUserChecBean forObject = restTemplate.getForObject(url, ClieUserChecBean.class);
        log.info("url:{},ClieUserChec：{}",url,forObject);
        return forObject;
    }


}
