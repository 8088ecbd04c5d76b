/*
 * Turns on both the pay and service-provider flags and replaces the WeChat Pay SDK services and
 * the config bean with Mockito mocks, so the context starts with these beans mocked. The single
 * test checks that a JSAPI order still goes to the business LogAdd call and that the SDK prepay
 * mock is not used.
 */
package com.yk.weixinmp.controller;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.service.payments.jsapi.JsapiServiceExtension;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.refund.RefundService;
import com.yk.weixinmp.WebTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;

/**
 * 支付与服务商模式同时开启：程序能启动，由 WxPayController 按服务商模式下单
 */
@SpringBootTest(properties = {"wx.enabled=true", "wx.enabledServer=true"})
class WxPayServerModeTest extends WebTestBase {

    @MockBean
    JsapiServiceExtension jsapiServiceExtension;
    @MockBean
    NativePayService nativePayService;
    @MockBean
    RefundService refundService;
    // The mock is registered under the bean name config, so it takes the place of the bean of that
    // name.
    @MockBean(name = "config")
    Config config;

    @Test
    void payOnAndServiceProviderModeAnswersLogAddsData() throws Exception {
        // No body matcher is set here; only a LogAdd call answering OK is required.
        server.expect(requestTo(business("LogAdd.ihtm")))
                .andRespond(json("{\"stat\":\"OK\",\"data\":{\"pay_url\":\"https://pay.example/x\"}}"));
        // pay_url must come from LogAdd's data, which shows that the service-provider path
        // produced the answer.
        mockMvc.perform(get("/wxPay/createrOrderJsapi?open_id=o1&amount=500&description=x&id=56&type=BUSI"))
                .andExpect(jsonPath("$.data.pay_url").value("https://pay.example/x"));
        // never() confirms that the SDK JSAPI prepay was skipped even though pay is enabled.
        verify(jsapiServiceExtension, never()).prepayWithRequestPayment(any());
    }
}
