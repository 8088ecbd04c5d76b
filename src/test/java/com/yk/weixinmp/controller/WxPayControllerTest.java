/*
 * Tests the payment routes with the WeChat Pay SDK services replaced by Mockito beans.
 * Notification checks still run real SDK verification and decryption, built from a test-generated
 * RSA pair and a fixed APIv3 key. A JSAPI order is logged through LogAdd on the business server
 * before prepay. A code is exchanged for an openid before prepay. A native order returns the OAuth
 * authorize URL of the pay page. The callback verifies the signature, decrypts the resource and
 * posts a receipt to ReceAdd. Query, close and refund turn SDK results and SDK ServiceExceptions
 * into responses.
 */
package com.yk.weixinmp.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAPublicKeyConfig;
import com.wechat.pay.java.core.exception.ServiceException;
import com.wechat.pay.java.core.http.HttpMethod;
import com.wechat.pay.java.core.http.HttpRequest;
import com.wechat.pay.java.core.notification.NotificationConfig;
import com.wechat.pay.java.service.payments.jsapi.JsapiServiceExtension;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayWithRequestPaymentResponse;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.model.TransactionAmount;
import com.wechat.pay.java.service.payments.model.TransactionPayer;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.CloseOrderRequest;
import com.wechat.pay.java.service.refund.RefundService;
import com.wechat.pay.java.service.refund.model.CreateRequest;
import com.wechat.pay.java.service.refund.model.Refund;
import com.yk.weixinmp.WebTestBase;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/**
 * These properties differ from the other tests, so Spring builds a separate context for this
 * class. The merchant id is set so that outgoing requests can be checked for 1900000109.
 */
@SpringBootTest(properties = {"wx.enabled=true", "wx.mchId=1900000109"})
class WxPayControllerTest extends WebTestBase {

    // 32 ASCII bytes, which makes the AES-256 key that AEAD_AES_256_GCM needs in the notification
    // test.
    static final String API_V3_KEY = "0123456789abcdef0123456789abcdef";
    // Sent as Wechatpay-Serial and also built into the verifier, so the two must be equal.
    static final String PUBLIC_KEY_ID = "PUB_KEY_ID_0001";

    // Each @MockBean replaces the SDK service bean in the context, so no call leaves the process.
    @MockBean
    JsapiServiceExtension jsapiServiceExtension;
    @MockBean
    NativePayService nativePayService;
    @MockBean
    RefundService refundService;
    // Mocked under the name "config" with NotificationConfig added, so the callback code can use
    // it as a notification config. Only the four notification methods are stubbed.
    @MockBean(name = "config", extraInterfaces = NotificationConfig.class)
    Config config;

    // Platform key pair, regenerated before each test. Its private key signs notifications and its
    // public key verifies them.
    KeyPair platform;

    /** 通知的验签与解密用真实的 SDK 配置：平台公钥与 APIv3 密钥由测试生成 */
    @BeforeEach
    void payConfig() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        platform = generator.generateKeyPair();
        // The merchant private key comes from a second, throwaway pair. Only the public key, its
        // id and the APIv3 key affect notifications.
        RSAPublicKeyConfig real = new RSAPublicKeyConfig.Builder().merchantId("1900000109")
                .privateKey(generator.generateKeyPair().getPrivate()).merchantSerialNumber("MCH_SERIAL")
                .publicKey(platform.getPublic()).publicKeyId(PUBLIC_KEY_ID).apiV3Key(API_V3_KEY).build();
        NotificationConfig notification = (NotificationConfig) config;
        when(notification.getSignType()).thenReturn(real.getSignType());
        when(notification.getCipherType()).thenReturn(real.getCipherType());
        // The verifier and cipher are created once here, and every call returns the same objects.
        when(notification.createVerifier()).thenReturn(real.createVerifier());
        when(notification.createAeadCipher()).thenReturn(real.createAeadCipher());
    }

    // Any prepay request returns this response with packageVal prepay_id=wx1.
    PrepayWithRequestPaymentResponse prepaid() {
        PrepayWithRequestPaymentResponse response = new PrepayWithRequestPaymentResponse();
        response.setPackageVal("prepay_id=wx1");
        response.setPaySign("SIGN");
        when(jsapiServiceExtension.prepayWithRequestPayment(any())).thenReturn(response);
        return response;
    }

    // Fails unless prepay was called exactly once, and returns the request it received.
    PrepayRequest prepayRequest() {
        ArgumentCaptor<PrepayRequest> captor = ArgumentCaptor.forClass(PrepayRequest.class);
        verify(jsapiServiceExtension).prepayWithRequestPayment(captor.capture());
        return captor.getValue();
    }

    // Builds the SDK exception that a refused HTTP reply raises, with the given status and a JSON
    // body holding code and message.
    static ServiceException refused(int status, String code, String message) {
        HttpRequest request = new HttpRequest.Builder().httpMethod(HttpMethod.POST).url("https://api.mch.weixin.qq.com/v3").build();
        return new ServiceException(request, status, "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}");
    }

    @Test
    void jsapiOrderLogsWithTheBusinessServerThenPrepays() throws Exception {
        // The LogAdd form must carry id, open_id, type and cost from the query, with cost 1250
        // passed through as it is.
        server.expect(requestTo(business("LogAdd.ihtm")))
                .andExpect(content().formDataContains(Map.of("id", "55", "open_id", "o1", "type", "BUSI", "cost", "1250")))
                .andRespond(json("{\"stat\":\"OK\",\"data\":{}}"));
        prepaid();
        // The answer adds the configured appId to the prepay fields.
        mockMvc.perform(get("/wxPay/createrOrderJsapi?open_id=o1&amount=1250&description=货款&id=55&type=BUSI"))
                .andExpect(jsonPath("$.data.packageVal").value("prepay_id=wx1"))
                .andExpect(jsonPath("$.data.appId").value(wxMpProperties.getAppId()));
        PrepayRequest request = prepayRequest();
        // The amount 1250 becomes the total unchanged, and the payer is the open_id from the
        // query.
        assertThat(request.getAmount().getTotal()).isEqualTo(1250);
        assertThat(request.getPayer().getOpenid()).isEqualTo("o1");
        assertThat(request.getMchid()).isEqualTo("1900000109");
        assertThat(request.getDescription()).isEqualTo("货款");
        // Includes the trailing slash, which is the same path that notify posts to.
        assertThat(request.getNotifyUrl()).isEqualTo(serverParam.getWxServerUrl() + "/wxPay/callback/");
        // The generated trade number must be exactly 13 digits.
        assertThat(request.getOutTradeNo()).matches("\\d{13}");
    }

    @Test
    void refusedLogAddAnswersItsMessageWithoutPrepay() throws Exception {
        // A FAIL stat with errMsg gives 201, with errMsg as data.
        server.expect(requestTo(business("LogAdd.ihtm"))).andRespond(json("{\"stat\":\"FAIL\",\"errMsg\":\"金额有误：0\"}"));
        mockMvc.perform(get("/wxPay/createrOrderJsapi?open_id=o1&amount=0&description=x&id=55&type=BUSI"))
                .andExpect(jsonPath("$.code").value(201))
                .andExpect(jsonPath("$.data").value("金额有误：0"));
        // The refused log step means prepay is never reached.
        verify(jsapiServiceExtension, never()).prepayWithRequestPayment(any());
    }

    @Test
    void codeIsExchangedForTheOpenidBeforePrepay() throws Exception {
        // c1 exchanges for openid o9, and c2 is refused with 40163.
        server.expect(requestTo(oauthUrl("c1")))
                .andRespond(json("{\"access_token\":\"S\",\"openid\":\"o9\"}"));
        server.expect(requestTo(oauthUrl("c2")))
                .andRespond(json("{\"errcode\":40163,\"errmsg\":\"code been used\"}"));
        prepaid();
        // trad_no becomes the out trade number, cost becomes the total, and the payer is the
        // exchanged openid o9.
        mockMvc.perform(get("/wxPay/getOpenidByCode?code=c1&cost=300&mark=尾款&trad_no=T300"))
                .andExpect(jsonPath("$.data.packageVal").value("prepay_id=wx1"));
        PrepayRequest request = prepayRequest();
        assertThat(request.getPayer().getOpenid()).isEqualTo("o9");
        assertThat(request.getOutTradeNo()).isEqualTo("T300");
        assertThat(request.getAmount().getTotal()).isEqualTo(300);
        // After a refused exchange, the failure text comes back in data.
        mockMvc.perform(get("/wxPay/getOpenidByCode?code=c2&cost=300&mark=尾款&trad_no=T301"))
                .andExpect(jsonPath("$.data").value("获取openid失败"));
    }

    @Test
    void nativeOrderGivesTheAuthorizeUrlOfThePayPage() throws Exception {
        // The redirect_uri is the encoded pay page URL with cost, mark and a generated trad_no,
        // and that trad_no is also returned as trad_no.
        mockMvc.perform(post("/wxPay/createrOrderNative").contentType(MediaType.APPLICATION_JSON).content("{\"cost\":100,\"mark\":\"ab\"}"))
                .andExpect(jsonPath("$.data.trad_no").isNotEmpty())
                .andExpect(jsonPath("$.data.code_url").value(org.hamcrest.Matchers.startsWith(
                        "https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + wxMpProperties.getAppId()
                                + "&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fpay%2Fpay.html%3Fcost%3D100%26mark%3Dab%26trad_no%3D")));
        // An empty mark is refused before a missing cost would be checked, and the next request
        // omits cost to reach that check.
        mockMvc.perform(post("/wxPay/createrOrderNative").contentType(MediaType.APPLICATION_JSON).content("{\"cost\":100,\"mark\":\"\"}"))
                .andExpect(jsonPath("$.data").value("备注不能为空"));
        mockMvc.perform(post("/wxPay/createrOrderNative").contentType(MediaType.APPLICATION_JSON).content("{\"mark\":\"ab\"}"))
                .andExpect(jsonPath("$.data").value("金额不能为空"));
    }

    // Signs the string timestamp, newline, nonce, newline, body, newline with SHA256withRSA using
    // the given key. The signature goes Base64-encoded into Wechatpay-Signature beside the
    // matching serial, timestamp and nonce headers.
    ResultActions notify(String body, KeyPair signer) throws Exception {
        // The same timestamp and nonce go into both the signed string and the headers, so any
        // difference between them fails verification.
        String timestamp = "1796932953";
        String nonce = "N0NCE";
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer.getPrivate());
        signature.update((timestamp + "\n" + nonce + "\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        return mockMvc.perform(post("/wxPay/callback/").contentType(MediaType.APPLICATION_JSON).content(body)
                .header("Wechatpay-Serial", PUBLIC_KEY_ID).header("Wechatpay-Timestamp", timestamp)
                .header("Wechatpay-Nonce", nonce).header("Wechatpay-Signature", Base64.getEncoder().encodeToString(signature.sign())));
    }

    @Test
    void paidNotificationIsVerifiedDecryptedAndReceipted() throws Exception {
        String transaction = "{\"out_trade_no\":\"T300\",\"transaction_id\":\"4200001\",\"trade_state\":\"SUCCESS\","
                + "\"success_time\":\"2026-12-11T04:02:33+08:00\",\"payer\":{\"openid\":\"o9\"},\"amount\":{\"total\":300,\"payer_total\":300}}";
        // GCM with a 128-bit tag and a 12-byte nonce. The resource must repeat the same nonce so
        // the SDK can decrypt.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(API_V3_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, "NONCE0123456".getBytes(StandardCharsets.UTF_8)));
        // The associated data must match the resource's associated_data field, or decryption fails
        // its tag check.
        cipher.updateAAD("transaction".getBytes(StandardCharsets.UTF_8));
        // Java's GCM output ends with the tag, and that whole output is Base64-encoded as the
        // ciphertext.
        String body = "{\"id\":\"n1\",\"event_type\":\"TRANSACTION.SUCCESS\",\"resource_type\":\"encrypt-resource\",\"resource\":{"
                + "\"algorithm\":\"AEAD_AES_256_GCM\",\"associated_data\":\"transaction\",\"nonce\":\"NONCE0123456\",\"ciphertext\":\""
                + Base64.getEncoder().encodeToString(cipher.doFinal(transaction.getBytes(StandardCharsets.UTF_8))) + "\"}}";
        // The ReceAdd form carries the payer openid, total, trade number and transaction id.
        // success_time is reformatted from ISO-8601 with an offset to "yyyy-MM-dd HH:mm:ss", with
        // the offset dropped.
        server.expect(requestTo(business("ReceAdd.ihtm")))
                .andExpect(content().formDataContains(Map.of("open_id", "o9", "cost", "300", "trad_no", "T300",
                        "tran_id", "4200001", "pay_time", "2026-12-11 04:02:33")))
                .andRespond(json("{\"stat\":\"OK\"}"));
        // A valid signature and resource give 200 after the receipt is posted.
        notify(body, platform).andExpect(status().isOk());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A signature from an unrelated key gives 401. Only one ReceAdd call is queued, so a
        // second receipt would fail the test.
        notify(body, generator.generateKeyPair()).andExpect(status().isUnauthorized());
    }

    @Test
    void queryCloseAndRefundGoThroughThePayServices() throws Exception {
        // A paid transaction with payer, amount, state, success time and id, standing as the SDK's
        // query answer.
        Transaction transaction = new Transaction();
        TransactionPayer payer = new TransactionPayer();
        payer.setOpenid("o9");
        transaction.setPayer(payer);
        TransactionAmount amount = new TransactionAmount();
        amount.setTotal(300);
        amount.setPayerTotal(300);
        transaction.setAmount(amount);
        transaction.setTradeState(Transaction.TradeStateEnum.SUCCESS);
        transaction.setSuccessTime("2026-12-11T04:02:33+08:00");
        transaction.setTransactionId("4200001");
        when(nativePayService.queryOrderByOutTradeNo(any())).thenReturn(transaction);
        // The answer is flattened, so openId comes from payer, total from amount, and successTime
        // is reformatted like the receipt's pay_time.
        mockMvc.perform(get("/wxPay/queryOrderNative?outTradNo=T300"))
                .andExpect(jsonPath("$.data.openId").value("o9"))
                .andExpect(jsonPath("$.data.successTime").value("2026-12-11 04:02:33"))
                .andExpect(jsonPath("$.data.tradeState").value("SUCCESS"))
                .andExpect(jsonPath("$.data.total").value(300));
        // Has no payer, success time or id, and the route still returns its NOTPAY state.
        Transaction unpaid = new Transaction();
        unpaid.setAmount(amount);
        unpaid.setTradeState(Transaction.TradeStateEnum.NOTPAY);
        when(nativePayService.queryOrderByOutTradeNo(any())).thenReturn(unpaid);
        mockMvc.perform(get("/wxPay/queryOrderNative?outTradNo=T301")).andExpect(jsonPath("$.data.tradeState").value("NOTPAY"));
        // The refusal gives the SDK message followed by the order number from the query.
        when(nativePayService.queryOrderByOutTradeNo(any())).thenThrow(refused(404, "ORDER_NOT_EXIST", "订单不存在"));
        mockMvc.perform(get("/wxPay/queryOrderNative?outTradNo=T9")).andExpect(jsonPath("$.data").value("订单不存在,订单号：T9"));

        // The route answers its success text, and the captured request carries the trade number
        // and the configured merchant id.
        mockMvc.perform(get("/wxPay/closeOrderNative?outTradNo=T300")).andExpect(jsonPath("$.data").value("关闭成功"));
        ArgumentCaptor<CloseOrderRequest> close = ArgumentCaptor.forClass(CloseOrderRequest.class);
        verify(nativePayService).closeOrder(close.capture());
        assertThat(close.getValue().getOutTradeNo()).isEqualTo("T300");
        assertThat(close.getValue().getMchid()).isEqualTo("1900000109");
        // A refused close gives code 400 and a failure message in the message field.
        doThrow(refused(400, "ORDERPAID", "订单已支付")).when(nativePayService).closeOrder(any());
        mockMvc.perform(get("/wxPay/closeOrderNative?outTradNo=T300"))
                .andExpect(jsonPath("$.code").value(400))
                .andExpect(jsonPath("$.message").value("关闭失败"));

        Refund refund = new Refund();
        refund.setOutRefundNo("refundT300");
        when(refundService.create(any())).thenReturn(refund);
        // The refund answer is serialized at the top level, so outRefundNo is at $ and not under
        // data.
        mockMvc.perform(get("/wxPay/refund?cost=300&out_trade_no=T300")).andExpect(jsonPath("$.outRefundNo").value("refundT300"));
        ArgumentCaptor<CreateRequest> request = ArgumentCaptor.forClass(CreateRequest.class);
        verify(refundService).create(request.capture());
        // Both the refund and the total equal the cost 300, as longs.
        assertThat(request.getValue().getAmount().getRefund()).isEqualTo(300L);
        assertThat(request.getValue().getAmount().getTotal()).isEqualTo(300L);
        // A refused refund gives data that contains the SDK message.
        when(refundService.create(any())).thenThrow(refused(403, "INVALID_REQUEST", "订单未支付"));
        mockMvc.perform(get("/wxPay/refund?cost=300&out_trade_no=T301"))
                .andExpect(jsonPath("$.data").value(org.hamcrest.Matchers.containsString("订单未支付")));
    }
}
