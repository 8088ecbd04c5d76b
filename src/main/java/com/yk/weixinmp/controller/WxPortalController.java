/*
 * Serves as the WeChat official-account callback endpoint for a Spring web app. A GET handshake
 * checks the signature against the configured token and echoes echostr back. A POST checks the
 * same signature, parses the XML body, and branches on message type and event type, answering with
 * a text-message XML built by WeChatUtil. Text messages are either sent to getRegister or split
 * into words and looked up as keyword replies through PostUtil. QR scene values are written into
 * the servlet context, keyed by scene, with the sender's open_id as the value.
 */
package com.yk.weixinmp.controller;

import com.yk.weixinmp.bean.ClieUserChecBean;
import com.yk.weixinmp.bean.Result;
import com.yk.weixinmp.bean.ServerParam;
import com.yk.weixinmp.bean.ServerResponseBean;
import com.yk.weixinmp.bean.UrlLink;
import com.yk.weixinmp.bean.WeChatContent;
import com.yk.weixinmp.bean.WxMpProperties;
import com.yk.weixinmp.util.PostUtil;
import com.yk.weixinmp.util.WeChatUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.apdplat.word.WordSegmenter;
import org.apdplat.word.segmentation.Word;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@Slf4j
@RestController
public class WxPortalController {
    /**
     * Base URL of the SMS service; the generateUrllink path is appended to it in getRegister. The
     * default applies when the property is unset.
     */
    @Value("${system.smsServerUrl:https://sms.example/}")
    String smsServerUrl;
    @Resource
    ServerParam serverParam;

    @Resource
    private RestTemplate restTemplate;
    @Resource
    WxMpProperties wxMpProperties;
    @Resource
    PostUtil postUtil;

    /**
     * When true, automaticReply tokenizes with WordSegmenter.seg; when false it uses
     * segWithStopWords, which keeps stop words among the tokens.
     */
    @Value("${system.keyword:false}")
    boolean keyword;

    @GetMapping("wechat")
    public String validate(@RequestParam("signature") String signature,
                           @RequestParam("timestamp") String timestamp,
                           @RequestParam("nonce") String nonce,
                           @RequestParam("echostr") String echostr) {

        log.info("\n接收到来自微信服务器的认证消息：[{}, {}, {}, {}]", signature, timestamp, nonce, echostr);
        // Only a signature that matches the configured token returns echostr; any other request
        // gets a null body.
        if (WeChatUtil.checkSignature(signature, timestamp, nonce, wxMpProperties.getToken())) {
            return echostr;
        }
        return null;
    }


    /**
     * 接收来自微信服务器的消息并自动回复
     */
    @PostMapping("wechat")
    public String processMsg(HttpServletRequest request) {
        String respXml = null;
        Boolean isQR = false;
        String signature = request.getParameter("signature");
        String timestamp = request.getParameter("timestamp");
        String nonce = request.getParameter("nonce");
        // The null checks come first so checkSignature is never given missing parameters, and an
        // unsigned request gets an empty body before any XML is read.
        if (signature == null || timestamp == null || nonce == null
                || !WeChatUtil.checkSignature(signature, timestamp, nonce, wxMpProperties.getToken())) {
            log.info("消息签名校验未通过：[{}, {}, {}]", signature, timestamp, nonce);
            return "";
        }
        try {
            // 调用parseXml方法解析请求消息
            Map<String, String> requestMap = WeChatUtil.parseXml(request);
            log.info("调用parseXml方法解析请求消息{}", requestMap);
            // 提取消息类型
            String msgType = requestMap.get("MsgType");
            // 消息内容
            String mes = null;
            // 发送方的open_id
            String fromUserName = requestMap.get("FromUserName");
            // If MsgType is missing, this call throws, and the outer catch turns that into an
            // empty reply.
            if (msgType.equals(WeChatContent.REQ_MESSAGE_TYPE_TEXT)) {
                String text = requestMap.get("Content");
                // Any text containing the registration word goes to getRegister with an empty key,
                // which leads to the status-lookup branch rather than binding.
                if (text.contains("注册")) {
                    respXml = getRegister(false, requestMap, "", fromUserName);
                    return respXml;
                } else {
                    String respContent = automaticReply(text);
                    respXml = WeChatUtil.sendTextMsg(requestMap, respContent);
                    return respXml;
                }
            } else if (msgType.equals(WeChatContent.REQ_MESSAGE_TYPE_EVENT)) {//如果是事件类型
                // 提取事件类型
                String eventType = requestMap.get("Event");
                // 提取事件key值
                String eventKey = requestMap.get("EventKey");
                log.info("eventType:{}，eventKey：{}", eventType, eventKey);
                // QR subscribe events prefix the scene with "qrscene_", so it is stripped here.
                // For example, "qrscene_QR_12" becomes "QR_12" and isQR is true. The scene is then
                // stored application-wide with the open_id as its value; the "register" key is
                // left out.
                if (eventKey != null && !eventKey.equals("register")) {
                    eventKey = eventKey.replace("qrscene_", "");//获取场景值ID
                    isQR = eventKey.indexOf("QR_") > -1;//场景值是否带QR_标识
                    request.getServletContext().setAttribute(eventKey, fromUserName);
                }
                // This reply is overwritten by the subscribe and scan branches. It is returned
                // as-is only by the unsubscribe-free fall-through branches (location, click,
                // other).
                if ("register".equals(eventKey)) {
                    respXml = getRegister(false, requestMap, "", fromUserName);
                }
                // A plain subscribe carries no EventKey, so eventKey is null; getRegister then
                // finds no key and runs the status lookup. The scene "000" instead replies with
                // the sender's open_id.
                if (eventType.equals(WeChatContent.EVENT_TYPE_SUBSCRIBE)) {//关注事件
                    if ("000".equals(eventKey)) {
                        respXml = WeChatUtil.sendTextMsg(requestMap, fromUserName);
                        return respXml;
                    } else
                        respXml = getRegister(isQR, requestMap, eventKey, fromUserName);
                    return respXml;
                } else if (eventType.equals(WeChatContent.EVENT_TYPE_UNSUBSCRIBE)) {//取消关注事件
                    respXml = WeChatUtil.sendTextMsg(requestMap, "欢迎您最次关注");
                    return respXml;
                } else if (eventType.equals(WeChatContent.EVENT_TYPE_SCAN)) {    //扫描带参数二维码
                    log.info("扫描带参数二维码：{},fromUserName:{}", eventKey, fromUserName);
                    // Unlike the subscribe branch, this calls equals on eventKey, so a SCAN
                    // without a key throws and the request ends in the outer catch.
                    if (eventKey.equals("000")) {
                        respXml = WeChatUtil.sendTextMsg(requestMap, fromUserName);
                        return respXml;
                    } else
                        respXml = getRegister(isQR, requestMap, eventKey, fromUserName);
                    return respXml;
                } else if (eventType.equals("MsgType")) {
                    respXml = WeChatUtil.sendTextMsg(requestMap, "已接收到你的图片,点击立马下单");
                    return respXml;
                } else if (eventType.equals(WeChatContent.EVENT_TYPE_LOCATION)) {
                    return respXml;
                } else if (eventType.equals(WeChatContent.EVENT_TYPE_CLICK)) {
                    return respXml;
                } else { //其他事件
                    return respXml;
                }
            }

            // 未知类型消息，回复默认提示
            mes = mes == null ? "谢谢关注，正在努力学习此功能" : mes;
            respXml = WeChatUtil.sendTextMsg(requestMap, mes);
            return respXml;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Picks one of three replies. A QR scene gets a confirmation prompt. Any other non-empty key
     * is bound to the user through PostUtil. An empty or null key triggers a lookup of the user's
     * membership status.
     */
    private String getRegister(Boolean isQR, Map<String, String> requestMap, String eventKey, String fromUserName) {
        String respXml;
        if (isQR) {
            respXml = WeChatUtil.sendTextMsg(requestMap, "授权成功，请点击确认");
        } else {
            if (StringUtils.hasLength(eventKey)) {
                // The reply text is the bind call's errMsg, whatever the result.
                ServerResponseBean serverResponseBean = postUtil.ClieUserBind(eventKey, fromUserName);
                log.info("id：{},fromUserName：{}，关注结果{}", eventKey, fromUserName, serverResponseBean);
                respXml = WeChatUtil.sendTextMsg(requestMap, serverResponseBean.getErrMsg());
            } else {
                String content = "谢谢关注";
                String url = String.format(serverParam.getServerUrl() + "?open_id=%s", "ClieUserChec.ihtm",
                        fromUserName);
                ClieUserChecBean forObject = null;
                try {
                    forObject = restTemplate.getForObject(url, ClieUserChecBean.class);
                    log.info("forObject{}", forObject);
                    // The reply changes only when stat is "OK"; otherwise the default thanks text
                    // is kept. UN_BIND falls to the default in getStatCode and is replaced below.
                    if ("OK".equals(forObject.getStat())) {
                        String statCode = forObject.getData().getStatCode();
                        content = getStatCode(statCode);
                        if ("UN_BIND".equals(statCode)) {
                            url = smsServerUrl + "/api/wxa/generateUrllink?publicAccountOpenid=%s&customerId=%s";
                            url = String.format(url, fromUserName, forObject.getData().getCalcCode());
                            Result result = restTemplate.getForObject(url, Result.class);
                            UrlLink urlLink = result.getData();
                            // An errcode of 0 means the link was generated. The link is wrapped in
                            // an anchor and appended to the invitation text; any other code shows
                            // the service's message instead.
                            if (urlLink.getErrcode().equals(0)) {
                                url = "<a href=\"%s\">%s</a>";
                                url = String.format(url, urlLink.getUrl_link(), "开始注册会员>>>");
                                content = "亲爱的粉丝们，感谢您关注我们微信公众号，您是不是一直希望能够让您更轻松、更便捷地了解到您在我公司所有的下单记录？现在，我们推出了一项全新的会员系统，让您可以在一个微信公众号平台上轻松完成！\n\n为了更好地使用这个系统，我们诚挚地邀请您注册我们的会员号。只需简单几步，您就可以轻松拥有自己的会员号。注册过程中，我们需要您通过“星辰助手”小程序，提供姓名、公司名和手机号进行验证，请放心，我们会严格保护您的个人信息。\n\n在提交手机号后，系统将自动验证其真实性。一旦验证通过，您的申请将被提交给我们后台审核。我们将在1-2个工作日内完成审核，为您开通会员号所有功能。\n\n一旦您成功注册了会员号，您将可以在我们的会员系统中查看到您公司的所有下单记录、进度。您可以方便地进行签收、评价，以及对账等操作。此外，我们还为您提供了许多其他实用的功能，帮助您更高效地管理您在我公司下的订单。\n\n现在就加入我们的会员系统吧！让我们一起开启更加高效、便捷的工作之旅！如果您有任何问题或疑虑，欢迎随时联系我们的客服团队。我们随时为您服务！注册连接30天有效期！\n\n"
                                        + url;
                            } else {
                                content = "获取注册方式有误," + result.getMessage();
                                log.info("获取连接错误：{}", urlLink);
                            }
                        } else if ("MEMB_SYS".equals(statCode)) {
                            content = "已注册";
                        }
                    }
                } catch (Exception e) {
                    content = "没开通小程序注册功能，请联系客服使用二维码绑定";
                }
                log.info("新用户获取信息：{}", forObject);
                respXml = WeChatUtil.sendTextMsg(requestMap, content);
            }
        }
        return respXml;
    }

    /**
     * 自动回复
     *
     * @param msg 用户发送的消息
     * @return 回复内容
     */
    private String automaticReply(String msg) {
        String respContent;
        // Messages of 100 characters or more skip tokenizing and are sent with the "FAIL" type and
        // an empty keyword.
        if (msg.length() < 100) {
            List<Word> words = keyword ? WordSegmenter.seg(msg) : WordSegmenter.segWithStopWords(msg); //调用分词工具，切词
            log.info("用户输入内容：{},关键词:{}", msg, words);
            // The set removes duplicate tokens, and the full message is added as one more entry.
            // For "hi hi", the tokens and the whole message are joined with ';', in HashSet order,
            // which is not fixed.
            HashSet<String> sites = new HashSet<>();
            for (Word word : words) {
                sites.add(word.getText());
            }
            sites.add(msg);
            try {
                respContent = postUtil.QueryKeyword(String.join(";", sites), "KEY");
            } catch (NullPointerException e) {
                respContent = "连接超时";
            }
        } else {
            respContent = postUtil.QueryKeyword("", "FAIL");
        }
        return respContent;
    }

    /**
     * Maps a status code to reply text. Unknown codes, UN_BIND among them, get the thanks text,
     * and a null code throws in the switch.
     */
    String getStatCode(String name) {
        switch (name) {
            case "MEMB_SYS":
                return "已注册会员系统";
            case "UN_ENAB":
                return "已停用,请联系管理员";
            default:
                return "谢谢关注";
        }
    }
}
