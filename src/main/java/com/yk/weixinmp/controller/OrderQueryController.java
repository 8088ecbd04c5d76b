/*
 * Proxies order, logistics, account, help and user-settings queries from the front end to the
 * business server. Each handler differs only in the endpoint name it passes to getReturn.
 * getReturn adds the session's openid to the original query string and returns the business
 * server's JSON parsed into generic maps and lists. The user is identified solely by the session
 * attribute that Oauth2Controller sets.
 */
package com.yk.weixinmp.controller;

import com.yk.weixinmp.bean.ServerParam;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

//订单查询
@RestController
@RequestMapping("/order")
public class OrderQueryController {
    private static final Logger log = LoggerFactory.getLogger(OrderQueryController.class);
    @Resource
    ServerParam serverParam;

    @Resource
    private RestTemplate restTemplate;

    @GetMapping("/getBusiList")
    public Object BusiList(HttpServletRequest request){
        return getReturn(request,"BusiList.ihtm");
    }

    @GetMapping("/getReceList")
    public Object ReceList(HttpServletRequest request) {
        return getReturn(request, "ReceList.ihtm");
    }

    @GetMapping("/getBusiImgList")
    public Object BusiImgList(HttpServletRequest request){
        return getReturn(request,"BusiImgList.ihtm");
    }

    @GetMapping("/getAccoList")
    public Object AccoList(HttpServletRequest request){
        return getReturn(request,"AccoList.ihtm");
    }

    @GetMapping("/getAccoDeta")
    public Object AccoDeta(HttpServletRequest request){
        return getReturn(request,"AccoDeta.ihtm");
    }

    //物流信息
    @GetMapping("/getDeliList")
    public Object DeliList(HttpServletRequest request){
        return getReturn(request,"DeliList.ihtm");
    }

    //交流历史记录
    @GetMapping("/getCommHistList")
    public Object CommHistList(HttpServletRequest request){
        return getReturn(request,"CommHistList.ihtm");
    }

    //通知配置List
    @GetMapping("/getSetuList")
    public Object SetuList(HttpServletRequest request){
        return getReturn(request,"SetuList.ihtm");
    }

    //物流详情
    @GetMapping("/getDeliInfo")
    public Object DeliInfo(HttpServletRequest request){
        return getReturn(request,"DeliInfo.ihtm");
    }

    //配置详情
    @GetMapping("/getSetuInfo")
    public Object SetuInfo(HttpServletRequest request){
        return getReturn(request,"SetuInfo.ihtm");
    }

    //根据openid查询用户信息
    @GetMapping("/getClieUserInfo")
    public Object ClieUserInfo(HttpServletRequest request){
        return getReturn(request,"ClieUserInfo.ihtm");
    }

    //解绑
    @GetMapping("/getClieUserUnBind")
    public Object ClieUserUnBind(HttpServletRequest request){
        return getReturn(request,"ClieUserUnBind.ihtm");
    }

    //修改密码
    @GetMapping("/setClieUserChanPwd")
    public Object ClieUserChanPwd(HttpServletRequest request){
        // The password change is also forwarded as a GET, so its values travel in the query string
        // like every other call here.
        return getReturn(request,"ClieUserChanPwd.ihtm");
    }

    //客服
    @GetMapping("/getHelpInfo")
    public Object getHelpInfo(HttpServletRequest request){
        return getReturn(request,"HelpInfo.ihtm");
    }

    //意见反馈
    @GetMapping("/getSearParaAdd")
    public Object getSearParaAdd(HttpServletRequest request){
        return getReturn(request,"SearParaAdd.ihtm");
    }

    // 将session中的openid和原请求参数转发给业务服务
    public Object getReturn(HttpServletRequest request, String header){
        // The raw query string is kept as received, still percent-encoded. For example,
        // /order/getBusiList?page=2 with session openid o1 becomes a call to BusiList.ihtm with
        // ?open_id=o1&page=2.
        String queryString=request.getQueryString();
        String open_id= (String) request.getSession().getAttribute("openid");
        // Without parameters, the URL ends in a bare & after open_id.
        if (queryString==null){
            queryString="";
        }
        // The server URL's own %s takes the endpoint name. A session without an openid puts the
        // text null into open_id, since String.format prints null that way.
        String url=String.format(serverParam.getServerUrl()+"?open_id=%s&%s", header, open_id,queryString);
        log.info("请求：{}",url);
        // 原请求参数已经过URL编码，不再作为模板编码
        return restTemplate.getForObject(UriComponentsBuilder.fromHttpUrl(url).build(true).toUri(), Object.class);
    }



    // 发票接口数据获取
    @GetMapping("/getEstImprInfo")
    public Object  EstImprInfo(HttpServletRequest request){
        // Same forwarding as the other handlers, under the EstImprInfo.ihtm endpoint.
        return getReturn(request,"EstImprInfo.ihtm");
    }
}
