package com.yk.weixinmp.controller;

import com.yk.weixinmp.bean.ServerResponseBean;
import com.yk.weixinmp.bean.WeChatContent;
import com.yk.weixinmp.bean.WxMpProperties;
import com.yk.weixinmp.util.PostUtil;
import com.yk.weixinmp.util.WeChatUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apdplat.word.WordSegmenter;
import org.apdplat.word.segmentation.Word;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description：读取微信服务器的请求，解析后返回消息并推送给用户
 */
@RestController
public class WxPortalController {
	private static final Logger log = LoggerFactory.getLogger(WxPortalController.class);
	@Resource
	WxMpProperties wxMpProperties;
	@Resource
	PostUtil postUtil;
    @Value("${system.keyword:false}")
    boolean keyword;

	/**
	 * 验证是否来自微信服务器的请求
	 */
	@GetMapping("wechat")
	public String validate(@RequestParam("signature") String signature, @RequestParam("timestamp") String timestamp,
			@RequestParam("nonce") String nonce, @RequestParam("echostr") String echostr) {
		log.info("\n接收到来自微信服务器的认证消息：[{}, {}, {}, {}]", signature, timestamp, nonce, echostr);
		return WeChatUtil.checkSignature(signature, timestamp, nonce, wxMpProperties.getToken()) ? echostr : null;
	}

	@PostMapping("wechat")
	public String processMsg(HttpServletRequest request) {
		String respXml = null;
		Boolean isQR=false;
		try {
			// 当接收到微信客户端请求或微信服务器发送的事件推送的消息时，对其进行解析
			Map<String, String> requestMap = WeChatUtil.parseXml(request);
			log.info("调用parseXml方法解析请求消息{}", requestMap);
			// 发送方账号
			String fromUserName = requestMap.get("FromUserName");
			String msgType = requestMap.get("MsgType");
			log.info("消息类型{}", msgType);
			String mes=null;
			// 文本消息
			if (msgType.equals(WeChatContent.REQ_MESSAGE_TYPE_TEXT)) {
				// 接收用户发送的文本消息内容
				String respContent=automaticReply(requestMap.get("Content"));
				// 根据文本消息内容，返回给用户
				respXml = WeChatUtil.sendTextMsg(requestMap,respContent);
				return respXml;
				}
				// 事件推送
				else if (msgType.equals(WeChatContent.REQ_MESSAGE_TYPE_EVENT)) {
					// 事件类型
					String eventType = requestMap.get("Event");
					// 事件KEY值，qrscene_为前缀，后面为二维码的参数值
					String eventKey = requestMap.get("EventKey");
					if (eventKey != null) {
						eventKey=eventKey.replace("qrscene_", "");
						isQR = eventKey.indexOf("QR_")>-1;
						//将用户openid，登记至application中
						request.getServletContext().setAttribute(eventKey, fromUserName);
					}
					// 订阅
					if (eventType.equals(WeChatContent.EVENT_TYPE_SUBSCRIBE)) {
						if(isQR){
							respXml=WeChatUtil.sendTextMsg(requestMap,"授权成功，请点击确认");
							return respXml;
						}else {
						if(eventKey != null && !eventKey.isEmpty()) {
							//进行用户绑定
							ServerResponseBean serverResponseBean=postUtil.ClieUserBind(eventKey, fromUserName);
							log.info("id{},fromUserName：{}，关注结果{}",eventKey,fromUserName,serverResponseBean);
							respXml=WeChatUtil.sendTextMsg(requestMap, serverResponseBean.getErrMsg());
							return respXml;
						}else {
							//获取搜索关键词
							respXml=  WeChatUtil.sendTextMsg(requestMap, postUtil.QueryKeyword("", "ATTE"));
							return respXml;
						}
						}
					}
					// 取消订阅
					else if (eventType.equals(WeChatContent.EVENT_TYPE_UNSUBSCRIBE)) {
						ServerResponseBean clieuserunbind=postUtil.Clieuserunbind(fromUserName);
						log.info("{}取消关注{}",eventType, clieuserunbind);
						respXml=WeChatUtil.sendTextMsg(requestMap, "欢迎您最次关注");
						return respXml;
					}
					// 扫描带参数二维码
					else if (eventType.equals(WeChatContent.EVENT_TYPE_SCAN)) {
						if(isQR){
							respXml=WeChatUtil.sendTextMsg(requestMap,"授权成功，请点击确认");
							return respXml;
						}else {
						if(eventKey!=null) {
						//进行用户绑定
							ServerResponseBean serverResponseBean=postUtil.ClieUserBind(eventKey, fromUserName);
							log.info("id{},fromUserName{}，关注结果{}",eventKey,fromUserName,serverResponseBean);
							respXml=WeChatUtil.sendTextMsg(requestMap, serverResponseBean.getErrMsg());
						}
						return respXml;
						}
					} else if (eventType.equals(WeChatContent.EVENT_TYPE_LOCATION)) {
					}
					// 点击菜单
					else if (eventType.equals(WeChatContent.EVENT_TYPE_CLICK)) {
						System.out.println("处理菜单点击事件");
					}
					return respXml;
				}
				if(mes==null) mes="谢谢关注，正在努力学习此功能";
				respXml = WeChatUtil.sendTextMsg(requestMap,mes);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return respXml;
	}
	
	/**
	 * 消息自动回复处理
	 */
	private String automaticReply(String msg) {
		//过滤超过100个字符的
		 if(msg.length()<100 ) {
        List<Word>  words=keyword? WordSegmenter.seg(msg):WordSegmenter.segWithStopWords(msg);
        log.info("用户输入内容：{},关键词:{}", msg,words);
        //转set防止重复
        HashSet<String> sites = new HashSet<String>();
        for (Word word : words) {
        	sites.add(word.getText());
        }
        sites.add(msg);
        try {
			msg=postUtil.QueryKeyword(String.join(";", sites), "KEY");
        } catch (NullPointerException e) {
			msg="连接超时";
		}
		 }else {
	     msg=postUtil.QueryKeyword("", "FAIL");
		 }
        return msg;
	}
	
}
