/*
 * Handles WeChat web authorization for the front end and binds the resulting openid to the HTTP
 * session under the attribute openid. The client first gets an authorization URL from /authorize,
 * and the code WeChat sends back is exchanged in /getuserinfo, which stores the openid. Later
 * calls read the openid from the session, from a one-time servlet-context entry, or from a request
 * parameter matching the session. clieUserChec asks the business server about each openid.
 * getuserinfo, getContextOpenid and getRequestOpenid accept a user only when stat is OK and the
 * status code is MEMB_SYS.
 */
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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
public class Oauth2Controller {
    private static final Logger log = LoggerFactory.getLogger(Oauth2Controller.class);
    @Resource
    WxMpProperties wxMpProperties;

    @Resource
    ServerParam serverParam;

    @Resource
    private RestTemplate restTemplate;

    /**
     * 网页授权获取openid
     * 并根据openid 查询业务系统中的用户信息
     **/
    @GetMapping("/getuserinfo")
    public Object getuserinfo(HttpServletRequest request,@RequestParam String code){
        String url="https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
        url=String.format(url, wxMpProperties.getAppId(), wxMpProperties.getSecret(), code);
        String response = restTemplate.getForObject(url, String.class);

        TokenBean tokenBean = JSON.parseObject(response, TokenBean.class);
        log.info("tokenBean.getOpenid()：{}", tokenBean.getOpenid());
        // 将openid放入session中，后续使用时获取
        if (tokenBean.getOpenid()!=null){
            request.getSession().setAttribute("openid",tokenBean.getOpenid());
            ClieUserChecBean checBean = new ClieUserChecBean();
            // Any exception in the lookup or checks still answers ok. If clieUserChec itself
            // threw, the bean holds only the openid; if a later step threw, it is the fetched bean
            // with openid and access token set.
            try{
                //根据openid查询业务系统用户信息
                checBean=clieUserChec(tokenBean.getOpenid());
                checBean.setOpenid(tokenBean.getOpenid());
                checBean.setAccess_token(tokenBean.getAccess_token());
                if ("OK".equals(checBean.getStat()) && "MEMB_SYS".equals(checBean.getData().getStatCode())){
                    return Result.ok(checBean);
                }else{
                    log.info("登录异常：{}", checBean.getData().getStatCode());
                    // The failure payload is the business status code, so the front end can tell
                    // why login was refused.
                    return Result.fail(checBean.getData().getStatCode());
                }
            }catch (Exception e){
                checBean.setOpenid(tokenBean.getOpenid());
                return Result.ok(checBean);
            }
        }
        return Result.fail(response);
    }

    //获取sns用户信息
    @GetMapping("/getSnsUserinfo")
    public Result getSnsUserinfo(HttpServletRequest request,String accessToken){
        // Works only for a session that went through authorization. The access token comes from
        // the request, such as the access_token that /getuserinfo returned.
        String openid= (String) request.getSession().getAttribute("openid");
        if (openid!=null){
            String url="https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=zh_CN";
            url=String.format(url, accessToken,openid);
            return Result.ok(restTemplate.getForObject(url, String.class));
        }
        return Result.fail();
    }

    //获取授权url
    @GetMapping("/authorize")
    public Result authorize(HttpServletRequest request,String redirectUri,String state){
        BrowserUtil.isWXbrowser(request);
        if (state == null){
            // Default state when the client supplies none.
            state="1000";
        }
        String url="https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_userinfo&state=%s#wechat_redirect";
        // The redirect URI is URL-encoded because it is itself a query value. The snsapi_userinfo
        // scope is what later allows /getSnsUserinfo to fetch the profile.
        url=String.format(url, wxMpProperties.getAppId(), URLEncoder.encode(redirectUri,StandardCharsets.UTF_8),state);
        log.info("redirectUri：{}； url:{}",redirectUri,url);
        return Result.ok(url);
    }

    @GetMapping("/getUserOpenid")
    public Result getUserOpenid(HttpServletRequest request) {
        String openid =(String) request.getSession().getAttribute("openid");
        log.info("openid：{}",openid);
        if(openid==null) {
            // With no session openid, the payload says whether the request comes from the WeChat
            // browser, so the client can decide whether to start authorization.
            Boolean isWxBrowser = BrowserUtil.isWXbrowser(request);
            return Result.fail(isWxBrowser);
        }else {
            ClieUserChecBean checBean = clieUserChec(openid);
            // Only stat is checked here, not the MEMB_SYS status code.
            if ("OK".equals(checBean.getStat())) {
                checBean.setOpenid(openid);
                return Result.ok(checBean);
            } else {
                return Result.fail();
            }
        }
    }

    //根据key值获取context中的openid
    @GetMapping("/getContextOpenid")
    public Result getContextOpenid(String id,HttpServletRequest request){
        String openid= (String) request.getServletContext().getAttribute(id);
        if (openid!=null){
            // The entry is removed before the check, so a key works only once, even when the check
            // then fails.
            request.getServletContext().removeAttribute(id);
            ClieUserChecBean checBean=clieUserChec(openid);
            if ("OK".equals(checBean.getStat()) && "MEMB_SYS".equals(checBean.getData().getStatCode())){
                request.getSession().setAttribute("openid",openid);
                checBean.setOpenid(openid);
                return Result.ok(checBean);
            }else{
                request.getSession().removeAttribute("openid");
                return Result.fail();
            }
        }
        return Result.fail();
    }

    //根据请求参数中的openid校验用户
    //只认本会话已经网页授权或扫码登录的openid
    @GetMapping("/getRequestOpenid")
    public Result getRequestOpenid(String openid,HttpServletRequest request){
        // The parameter is accepted only when it equals the openid already in this session, so it
        // cannot switch the session to another user.
        if (openid!=null && openid.equals(request.getSession().getAttribute("openid"))){
            ClieUserChecBean checBean=clieUserChec(openid);
            if ("OK".equals(checBean.getStat()) && "MEMB_SYS".equals(checBean.getData().getStatCode())){
                checBean.setOpenid(openid);
                request.getSession().setAttribute("openid",openid);
                return Result.ok(checBean);
            }else{
                // A failed check also drops the session's openid, logging the user out.
                request.getSession().removeAttribute("openid");
                return Result.fail(checBean.getData().getStatCode());
            }
        }
        return Result.fail();
    }

    //根据openid获取用户信息
    public ClieUserChecBean clieUserChec(String openid){
        // The configured server URL is a format template. Its own %s takes the endpoint name
        // ClieUserChec.ihtm, and the appended %s takes the openid.
        String url=String.format(serverParam.getServerUrl()+"?open_id=%s", "ClieUserChec.ihtm", openid);
        ClieUserChecBean checBean = restTemplate.getForObject(url, ClieUserChecBean.class);
        log.info("url:{},ClieUserChec：{}",url,checBean);
        return checBean;
    }

}
