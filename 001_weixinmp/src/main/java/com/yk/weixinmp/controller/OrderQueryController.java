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

@RestController
@RequestMapping("/order")
public class OrderQueryController {
    private static final Logger log = LoggerFactory.getLogger(OrderQueryController.class);
    @Resource
    ServerParam serverParam;

    @Resource
    private RestTemplate restTemplate;

    @GetMapping("/getBusiList")
    public Object BusiList(HttpServletRequest request) {
        return getReturn(request, "BusiList.ihtm");
    }
    @GetMapping("/getReceList")
    public Object ReceList(HttpServletRequest request) {
        return getReturn(request, "ReceList.ihtm");
    }
    @GetMapping("/getBusiImgList")
    public Object BusiImgList(HttpServletRequest request) {
        return getReturn(request, "BusiImgList.ihtm");
    }
    @GetMapping("/getAccoList")
    public Object AccoList(HttpServletRequest request) {
        return getReturn(request, "AccoList.ihtm");
    }
    @GetMapping("/getAccoDeta")
    public Object AccoDeta(HttpServletRequest request) {
        return getReturn(request, "AccoDeta.ihtm");
    }
    @GetMapping("/getDeliList")
    public Object DeliList(HttpServletRequest request) {
        return getReturn(request, "DeliList.ihtm");
    }
    @GetMapping("/getCommHistList")
    public Object CommHistList(HttpServletRequest request) {
        return getReturn(request, "CommHistList.ihtm");
    }
    @GetMapping("/getSetuList")
    public Object SetuList(HttpServletRequest request) {
        return getReturn(request, "SetuList.ihtm");
    }

    @GetMapping("/getDeliInfo")
    public Object DeliInfo(HttpServletRequest request) {
        return getReturn(request, "DeliInfo.ihtm");
    }
    @GetMapping("/getSetuInfo")
    public Object SetuInfo(HttpServletRequest request) {
        return getReturn(request, "SetuInfo.ihtm");
    }
    @GetMapping("/getClieUserInfo")
    public Object ClieUserInfo(HttpServletRequest request) {
        return getReturn(request, "ClieUserInfo.ihtm");
    }
    @GetMapping("/getClieUserUnBind")
    public Object ClieUserUnBind(HttpServletRequest request) {
        return getReturn(request, "ClieUserUnBind.ihtm");
    }

    @GetMapping("/setClieUserChanPwd")
    public Object ClieUserChanPwd(HttpServletRequest request) {
        return getReturn(request, "ClieUserChanPwd.ihtm");
    }
    @GetMapping("/getHelpInfo")
    public Object getHelpInfo(HttpServletRequest request) {
        return getReturn(request, "HelpInfo.ihtm");
    }
    @GetMapping("/getSearParaAdd")
    public Object getSearParaAdd(HttpServletRequest request) {
        return getReturn(request, "SearParaAdd.ihtm");
    }
    public Object getReturn(HttpServletRequest request, String header) {
        String auth = request.getQueryString();
        String open_id = (String) request.getSession().getAttribute("openid");
        if (auth == null) {
            auth = "";
        }
        // serverUrl 中的第一个 %s 由接口名 header 填充，随后拼接 open_id 与原查询参数
        String url = String.format(serverParam.getServerUrl() + "?open_id=%s&%s", header,open_id, auth);
        log.info("请求：{}", url);
        return restTemplate.getForObject(url, Object.class);
    }
}
