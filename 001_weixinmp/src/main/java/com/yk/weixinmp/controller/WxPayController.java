package com.yk.weixinmp.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yk.weixinmp.bean.DecryptBean;
import com.yk.weixinmp.bean.ServerResponseBean;
import com.yk.weixinmp.bean.WxMpProperties;
import com.yk.weixinmp.result.Result;
import com.yk.weixinmp.util.PayUtil;
import com.yk.weixinmp.util.PostUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/*********************************************************************
 * 
 * Description：支付控制器
 *********************************************************************
 */
@RestController
@CrossOrigin(origins = {"http://127.0.0.1:9000"}, maxAge = 3600)
public class WxPayController {
	private static final Logger log = LoggerFactory.getLogger(WxPayController.class);
	@Resource
	private WxMpProperties wxMpProperties;
	@Resource
	private PostUtil postUtil;
	@Resource
	private PayUtil payUtil;
	@Resource
	private RestTemplate restTemplate;
	@Value("${system.wxServerUrl}")
	String serverPath;
	/**
	 * 微信支付-通过openId支付 JSAPI下单
	 * 
	 * @param open_id     输入openID
	 * @param amount      支付的金额
	 * @param description 支付说明描述
	 * @param id          业务内id
	 * @param type        业务类型，与id拼接为 类型+"_"+id
	 */
	@GetMapping("/wxPay/createrOrderJsapi")
		public Result createrOrderJsapi(String open_id,long amount,String description,String id,String type) {
		log.info("open_id：{},amount：{}，description{}，type：{}，id：{}",open_id,amount,description,type,id);
		Map<String,String> stringStringMap=null;
		try {
			stringStringMap = payUtil.createrOrderJsapi(open_id,amount,description,type+"_"+id);
			log.info("id：{},type:{},金额：{},订单号：{}",id,type,amount+"",stringStringMap.get("out_trade_no"));
			ServerResponseBean serverResponseBean=postUtil.LogAdd(id,type,amount+"",stringStringMap.get("out_trade_no"));
			log.info("通知结果{}",serverResponseBean);
			if(serverResponseBean.getStat().equals("OK")) {
				return Result.ok(stringStringMap);
			}else {
				return Result.fail(serverResponseBean.getErrMsg());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return Result.fail("服务器超时，请联系管理员");
		}
			} 
	/**
	 * 通过微信授权code，获取openid即时支付
	 * @param code 微信授权code
	 * @param id   业务内id
	 * @param cost 支付的金额
	 * @param mark 备注
	 */
	@GetMapping("/wxPay/getOpenidByCode")
	public Result getOpenidByCode(String code,String id,Integer cost,String mark) {
		String url="https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
		url=String.format(url, wxMpProperties.getAppId(),wxMpProperties.getSecret(),code);
		String forObject = restTemplate.getForObject(url, String.class);
		JSONObject jsonObject = JSONObject.parseObject(forObject);
		System.out.println(jsonObject);
		String openid=jsonObject.getString("openid");
		log.info("jsonObject：{}",jsonObject);
		if(openid==null) {
			return Result.fail("请重新扫描支付");
		}
		 Map<String,String> stringStringMap=null;
			try {
				log.info("id：{},金额：{}",id,""+cost);
				stringStringMap = payUtil.createrOrderJsapi(openid,cost,"付款单","BUSI_"+id);
				log.info("订单号：{}",stringStringMap);
				ServerResponseBean serverResponseBean=postUtil.LogAdd(id,"BUSI",cost+"",stringStringMap.get("out_trade_no"));
				log.info("通知结果{}",serverResponseBean);
				if(serverResponseBean.getStat().equals("OK")) {
					return Result.ok(stringStringMap);
				}else {
					return Result.fail(serverResponseBean.getErrMsg());
				}
			} catch (Exception e) {
				e.printStackTrace();
				return Result.fail("服务器超时，请联系管理员");
			} 
	}
	/**
	 * 扫码支付：生成二维码链接
	 * @param id
	 * @param cost
	 * @param mark
	 */
	@GetMapping("/wxPay/createrOrderNative")
	public Result createrOrderNative(String id,Integer cost,String mark) {
		if(id==null||cost==null||mark==null) {
			return Result.build(1003, "参数请求有误");
		}else {
		try {
			//采用类似于jsapi微信公众号支付形式，传递openid
			String codeUrl =serverPath+"/pay/pay.html?id=%s&cost=%s&mark=%s";
			JSONObject jsonObject = new JSONObject();
			Random r = new Random();
			jsonObject.put("trad_no",r.nextInt(999999999));
			codeUrl = URLEncoder.encode(String.format(codeUrl, id, cost,mark),"GBK");
			String url="https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_base&state=4#wechat_redirect";
			url = String.format(url, wxMpProperties.getAppId(),codeUrl);
			jsonObject.put("code_url", url);
			log.info("生成付款二维码id:{},cost:{},mark:{},返回结果{}",id,cost,mark,jsonObject);
			return Result.ok(jsonObject);
			
		} catch (Exception e) {
		return Result.fail(e);
		}
		}
		}
	/**
	 * 查询 Native 支付订单
	 * @param outTradNo
	 */
	@GetMapping("/wxPay/queryOrderNative")
	public Result queryOrderNative(String outTradNo) {
		String queryOrderNative="";
		try {
		queryOrderNative = payUtil.queryOrderNative(outTradNo);
		JSONObject jsonObject = JSONObject.parseObject(queryOrderNative);
		log.info("查询订单号outTradNo：{},返回结果{}",outTradNo,jsonObject);
		return Result.ok(jsonObject);
		}catch (Exception e) {
			e.printStackTrace();
			return Result.fail("获取失败");
		}
	}
	/**
	 * 微信回调通知的API
	 * @param request
	 */
	@PostMapping("/wxPay/callback")
	public ResponseEntity<Map> callback(HttpServletRequest request) {
		String timestamp = request.getHeader("Wechatpay-Timestamp");
		String Nonce = request.getHeader("Wechatpay-Nonce");
		String Signature = request.getHeader("Wechatpay-Signature");
		String Serial = request.getHeader("Wechatpay-Serial");
		Map<String, String> map = new HashMap<>();
		try {
			BufferedReader br = request.getReader();
			String str = null;
			StringBuilder builder = new StringBuilder();
			while ((str = br.readLine()) != null) {
				builder.append(str);
			}
			StringBuilder signStr = new StringBuilder();
			signStr.append(timestamp).append("\n");
			signStr.append(Nonce).append("\n");
			signStr.append(builder).append("\n");
			boolean verify = payUtil.signVerify(Serial,signStr.toString(),Signature);
			if(!verify) {
				map.put("code", "500");
				map.put("message", "测试数据支付失败");
				log.info("签名验证失败{}",builder);
				return new ResponseEntity<Map>(map, HttpStatus.INTERNAL_SERVER_ERROR);
				}
			//解密
			log.info("boby内容{}",builder);
			str=payUtil.decryptOrder(builder.toString());
			log.info("解密{}",str);
			//转实体
			DecryptBean ecryptBean= JSON.parseObject(str, DecryptBean.class);
			log.info("解密转实体 {}",ecryptBean);
			//记录
			String attach = ecryptBean.getAttach();
			String[] attaches = attach.split("_");
			String id="";
			String type=attaches[0];
			if(attaches.length==2) {
				id=attaches[1];
			}else {//默认为订单付款
				id=type;
				type="BUSI";
			}
			ServerResponseBean serverResponseBean=postUtil.ReceAdd(id, ecryptBean.getPayer()
					.getOpenid(),ecryptBean.getAmount().getTotal(),ecryptBean.getAttach()//业务内容
				,ecryptBean.getOut_trade_no(),ecryptBean.getTransaction_id(),type);//类型
			log.info("推送结果{}",serverResponseBean);
			 return new ResponseEntity<Map>(map, HttpStatus.OK);
		} catch (IOException e) {
			log.error("异常{}",e);
			map.put("code", "500");
			map.put("message", "io异常");
            return new ResponseEntity<Map>(map, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	/**
	 *  关闭 Native 支付订单
	 * @param outTradNo
	 * @throws Exception 
	 */
	@GetMapping("/wxPay/closeOrderNative")
	public Result closeOrderNative(String outTradNo) throws Exception {
		int i = payUtil.closeOrderNative(outTradNo);
		if(i==204) {
			return Result.ok("关闭成功");
		}else {
			return Result.build(i, "关闭失败");
		}
	}
	
	/**
	 * 获取MP_verify值，确认当前服务器为调用者
	 * @param param
	 */
	@GetMapping("/MP_verify_{param}.txt")
	public String getValues1(@PathVariable String param) {
		return param;
	}
	
	
}
