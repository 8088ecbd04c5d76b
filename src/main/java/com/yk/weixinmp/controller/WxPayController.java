/*
 * Exposes WeChat Pay endpoints under /wxPay, and is active only when wx.enabled is true. The
 * endpoints cover order creation for the member system, a QR-code flow that sends a browser
 * through WeChat OAuth back to a pay page, payment notifications, refund, order query and order
 * close. Order creation takes a trade number from getTradeNo and then either returns prepay data
 * from the member system (server mode) or builds a JSAPI prepay through
 * getPrepayWithRequestPaymentResponse. The callback verifies and decrypts notifications with the
 * injected Config and reports successful payments to RequestYkService. All amounts are integers in
 * fen.
 */
package com.yk.weixinmp.controller;

import com.alibaba.fastjson.JSONObject;
import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.exception.ServiceException;
import com.wechat.pay.java.core.notification.NotificationConfig;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.jsapi.JsapiServiceExtension;
import com.wechat.pay.java.service.payments.jsapi.model.Amount;
import com.wechat.pay.java.service.payments.jsapi.model.Payer;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayWithRequestPaymentResponse;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.QueryOrderByOutTradeNoRequest;
import com.wechat.pay.java.service.refund.RefundService;
import com.wechat.pay.java.service.refund.model.AmountReq;
import com.wechat.pay.java.service.refund.model.CreateRequest;
import com.wechat.pay.java.service.refund.model.Refund;
import com.yk.weixinmp.bean.CodeResult;
import com.yk.weixinmp.bean.JsapiNative;
import com.yk.weixinmp.bean.OrderDetails;
import com.yk.weixinmp.bean.ServerResponseBean;
import com.yk.weixinmp.bean.WxMpProperties;
import com.yk.weixinmp.result.Result;
import com.yk.weixinmp.service.RequestYkService;
import com.yk.weixinmp.util.PayUtil;

import java.io.BufferedReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 微信支付
 */
@RestController
@RequestMapping("/wxPay")
@ConditionalOnProperty(name = "wx.enabled", havingValue = "true")
public class WxPayController {

    private static final Logger log = LoggerFactory.getLogger(WxPayController.class);

    @Resource
    WxMpProperties wxMpProperties;
    @Resource
    NativePayService nativePayService;
    @Resource
    JsapiServiceExtension jsapiServiceExtension;
    @Resource
    RefundService refundService;

    @Resource
    RequestYkService requestYkService;
    @Resource
    Config config;

    @Resource
    RestTemplate restTemplate;

    @Resource
    PayUtil payUtil;

    /**
     * Base URL for the payment notify URL and the OAuth landing page; paths starting with '/' are
     * appended to it.
     */
    @Value("${system.wxServerUrl:http://127.0.0.1/}")
    String wxServerUrl;

    /**
     * 获取Post请求内容
     */
    public static String getRequestBody(HttpServletRequest request) {
        // Lines are appended without their terminators, so line breaks are removed from the body;
        // if reading fails, the error is logged and whatever was read so far is returned, never
        // null.
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = request.getReader();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            log.error("获取请求body异常:" + e.getMessage());
        } finally {
            // The reader is closed even after a read error, and a failure while closing is only
            // logged.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    log.error("关闭bufferedReader异常:" + e.getMessage());
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 会员系统发起jsapi支付
     * obj.open_id = this.userInfo.openid;
     * obj.amount = this.totals;
     * obj.description = this.totalsName;
     * obj.id=this.useid
     * obj.type=this.type
     */
    @GetMapping("/createrOrderJsapi")
    public Result createrOrderJsapi(String open_id, int amount, String description, String id, String type) {
        // The trade number is created before LogAdd so the member system records the same number
        // that later goes into the prepay request.
        String tradeNo = getTradeNo();
        ServerResponseBean serverResponseBean = requestYkService.LogAdd(id, open_id, type, String.valueOf(amount), tradeNo);
        log.warn("会员系统发起微信支付,id:{},订单号：{},金额：{},通知日志结果{}", id, tradeNo, amount, serverResponseBean);
        if (serverResponseBean.getStat().equals("OK")) {
            // In server mode the member system's response data is returned as it is, and no prepay
            // call is made here.
            if (wxMpProperties.isEnabledServer()) {
                Object data = serverResponseBean.getData();
                log.warn("服务商模式：{}", data);
                return Result.ok(data);
            } else {
                //普通模式
                PrepayWithRequestPaymentResponse prepayWithRequestPaymentResponse = getPrepayWithRequestPaymentResponse(amount, description, tradeNo, open_id);
                log.warn("普通模式：{}", prepayWithRequestPaymentResponse);
                return Result.ok(prepayWithRequestPaymentResponse);
            }
        } else {
            log.error("会员系统发起微信支付失败:{}", serverResponseBean.getErrMsg());
            return Result.fail(serverResponseBean.getErrMsg());
        }
    }

    //code通过换取网页授权access_token接口，同时也返回openid。
    @GetMapping("/getOpenidByCode")
    public Result getOpenidByCode(String code, Integer cost, String mark, String trad_no) {
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
        url = String.format(url, wxMpProperties.getAppId(), wxMpProperties.getSecret(), code);
        String forObject = restTemplate.getForObject(url, String.class);
        JSONObject jsonObject = JSONObject.parseObject(forObject);
        if (jsonObject.containsKey("openid")) {
            // cost, mark and trad_no come from the query string built by createrOrderNative, so
            // the prepay uses the trade number the QR code was issued for.
            String open_id = jsonObject.getString("openid");
            //jsapi调启
            PrepayWithRequestPaymentResponse prepayWithRequestPaymentResponse = getPrepayWithRequestPaymentResponse(cost, mark, trad_no, open_id);
            return Result.ok(prepayWithRequestPaymentResponse);
        } else {
            log.error("获取openid失败:{}", trad_no);
            return Result.fail("获取openid失败");
        }
    }

    /**
     * Builds a JSAPI prepay with cost as the total in fen and trad_no as the merchant order
     * number, and points the notify URL at the callback endpoint. The SDK returns the parameters a
     * page needs to start payment, and appId on that response is then set from configuration.
     */
    private PrepayWithRequestPaymentResponse getPrepayWithRequestPaymentResponse(Integer cost, String mark, String trad_no, String open_id) {
        PrepayRequest request = new PrepayRequest();
        Amount amounts = new Amount();
        amounts.setTotal(cost);
        request.setAmount(amounts);
        request.setAppid(wxMpProperties.getAppId());
        request.setMchid(wxMpProperties.getMchId());
        request.setDescription(mark);
        request.setNotifyUrl(this.wxServerUrl + "/wxPay/callback/");
        request.setOutTradeNo(trad_no);
        Payer payer = new Payer();
        payer.setOpenid(open_id);
        request.setPayer(payer);
        PrepayWithRequestPaymentResponse response = jsapiServiceExtension.prepayWithRequestPayment(request);
        response.setAppId(wxMpProperties.getAppId());
        return response;
    }

    /**
     * 生成付款二维码链接（网页授权后进入jsapi支付）
     */
    @PostMapping("/createrOrderNative")
    public Result createrOrderNative(@Validated @RequestBody JsapiNative jsapiNative) {

        //网页授权回调页面
        String h5Url = wxServerUrl + "/pay/pay.html?cost=%s&mark=%s&trad_no=%s";

        String trad_no = getTradeNo();
        try {
            // The whole landing URL, including its own query string, is percent-encoded so it
            // survives as the single redirect_uri parameter; its cost, mark and trad_no names
            // match getOpenidByCode's parameters.
            h5Url = URLEncoder.encode(String.format(h5Url, jsapiNative.getCost(), jsapiNative.getMark(), trad_no), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // snsapi_base scope yields a code that can be exchanged for openid without a consent
        // prompt; the state value is fixed.
        String url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_base&state=4#wechat_redirect";
        url = String.format(url, wxMpProperties.getAppId(), h5Url);

        log.warn("生成付款二维码:{},url:{}", jsapiNative, url);
        // The trade number is returned with the URL so the caller can later query or close the
        // order by it.
        return Result.ok(new CodeResult(trad_no, url));
    }

    /**
     * Shared by every request on this controller; it holds the last issued number so that
     * getTradeNo stays strictly increasing across threads.
     */
    private static final AtomicLong lastTradeNo = new AtomicLong();

    // 同一毫秒内的订单号顺延，不重复
    String getTradeNo() {
        // Takes the larger of last+1 and the current millisecond time. With last at 1000 and the
        // clock at 1000 the result is 1001, and a second call in the same millisecond gives 1002.
        // Once the clock reads 1005, the result is 1005.
        return String.valueOf(lastTradeNo.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
    }

    @PostMapping("/callback")
    public Object callback(HttpServletRequest request) {
        // The four Wechatpay headers and the raw body are what NotificationParser needs to check
        // the signature.
        String timestamp = request.getHeader("Wechatpay-Timestamp");
        String Nonce = request.getHeader("Wechatpay-Nonce");
        String Signature = request.getHeader("Wechatpay-Signature");
        String Serial = request.getHeader("Wechatpay-Serial");
        RequestParam requestParam = new RequestParam.Builder()
                .serialNumber(Serial)
                .nonce(Nonce)
                .signature(Signature)
                .timestamp(timestamp)
                .body(getRequestBody(request))
                .build();
        // The cast sits outside the try, so a Config bean that does not implement
        // NotificationConfig fails the request with an exception instead of a 401.
        NotificationParser parser = new NotificationParser((NotificationConfig) config);
        try {
            //验签、解密并转换成 Transaction
            Transaction transaction = parser.parse(requestParam, Transaction.class);
            // Only SUCCESS triggers ReceAdd; any other state is answered with 200 and nothing is
            // recorded.
            if (transaction.getTradeState().toString().equals("SUCCESS")) {
                //分均为单位
                log.warn("支付成功{}", transaction);
                //通知生成充值记录
                requestYkService.ReceAdd(transaction.getPayer().getOpenid(), String.valueOf(transaction.getAmount().getTotal()), transaction.getOutTradeNo(), transaction.getTransactionId(), getTime(transaction.getSuccessTime()));

            }
        } catch (Exception e) {
            // Any exception, whether from signature checking, decryption or ReceAdd, is answered
            // with 401 rather than 200.
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
        }

        return new ResponseEntity<>(HttpStatus.OK);
    }

    public String getTime(String time) {
        // Parses an ISO-8601 time with an offset and prints the local date and time in that
        // offset, dropping the offset itself; a null time throws, which is why queryOrderNative
        // checks for null first.
        return OffsetDateTime.parse(time).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }


    @GetMapping("/refund")
    public Refund create(Integer cost, String out_trade_no) {

        CreateRequest request = new CreateRequest();

        // total and refund are both set to cost, so each call requests a full refund of an order
        // whose total is cost; the Integer in fen is widened to Long.
        AmountReq amountReq = new AmountReq();
        //总金额
        amountReq.setTotal(Long.valueOf(cost));
        //退款金额
        amountReq.setRefund(Long.valueOf(cost));
        amountReq.setCurrency("CNY");
        request.setAmount(amountReq);

        request.setOutTradeNo(out_trade_no);
        // The refund number is derived from the trade number, so repeating a refund for the same
        // order reuses the same refund number.
        request.setOutRefundNo("refund" + out_trade_no);
        log.warn("退款{},订单号：{}", cost, out_trade_no);
        return refundService.create(request);
    }


    @GetMapping("/queryOrderNative")
    public Result queryOrderNative(String outTradNo) {
        log.info("outTradNo:{}", outTradNo);
        QueryOrderByOutTradeNoRequest queryRequest = new QueryOrderByOutTradeNoRequest();
        queryRequest.setMchid(wxMpProperties.getMchId());
        queryRequest.setOutTradeNo(outTradNo);
        OrderDetails orderDetails = new OrderDetails();
        try {
            // Payer and success time are null-checked because an unpaid order may lack them;
            // amount and trade state are read without a check.
            Transaction transaction = nativePayService.queryOrderByOutTradeNo(queryRequest);
            //openid
            orderDetails.setOpenId(transaction.getPayer() == null ? null : transaction.getPayer().getOpenid());
            //支付成功时间
            orderDetails.setSuccessTime(transaction.getSuccessTime() == null ? null : getTime(transaction.getSuccessTime()));
            //用户支付金额 分
            orderDetails.setPayerTotal(transaction.getAmount().getPayerTotal());
            //订单金额
            orderDetails.setTotal(transaction.getAmount().getTotal());
            orderDetails.setTradeState(transaction.getTradeState().toString());
            orderDetails.setTradeStateDesc(transaction.getTradeStateDesc());
            orderDetails.setTransactionId(transaction.getTransactionId());
        } catch (ServiceException e) {
            // A ServiceException carries WeChat Pay's error message, which is passed through; any
            // other exception is reported as an unknown order number.
            log.error("支付单号：{}查询：{}", outTradNo, e.getErrorMessage());
            return Result.fail(e.getErrorMessage() + ",订单号：" + outTradNo);
        } catch (Exception e) {
            return Result.fail("不存在订单号：" + outTradNo);
        }
        return Result.ok(orderDetails);
    }

    /**
     *  关闭 Native 支付订单
     * @param outTradNo
     * @throws Exception 
     */
    @GetMapping("/closeOrderNative")
    public Result closeOrderNative(String outTradNo) throws Exception {
        int i = payUtil.closeOrderNative(outTradNo);
        // Only 204 from PayUtil counts as closed; any other value becomes the code of the failure
        // Result.
        if(i==204) {
            return Result.ok("关闭成功");
        }else {
            return Result.build(i, "关闭失败");
        }
    }


}
