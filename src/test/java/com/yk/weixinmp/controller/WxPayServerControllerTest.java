/*
 * Checks the JSAPI order endpoint when only service-provider mode is on. The controller sends the
 * order to the business LogAdd call and relays its answer: code 200 with LogAdd's data on success,
 * or code 201 with the business error message when the order is refused.
 */
package com.yk.weixinmp.controller;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.yk.weixinmp.WebTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Only the service-provider flag is set here, and no pay SDK beans are mocked, unlike
 * WxPayServerModeTest.
 */
@SpringBootTest(properties = "wx.enabledServer=true")
class WxPayServerControllerTest extends WebTestBase {

    @Test
    void serviceProviderModeAnswersLogAddsData() throws Exception {
        // The form body must carry id 56, open_id o1 and cost 500, so the query's amount reaches
        // LogAdd as cost.
        server.expect(requestTo(business("LogAdd.ihtm")))
                .andExpect(content().formDataContains(Map.of("id", "56", "open_id", "o1", "cost", "500")))
                .andRespond(json("{\"stat\":\"OK\",\"data\":{\"cost\":\"500\",\"pay_url\":\"https://pay.example/x\"}}"));
        // On success, pay_url is copied from LogAdd's data into the response data.
        mockMvc.perform(get("/wxPay/createrOrderJsapi?open_id=o1&amount=500&description=x&id=56&type=BUSI"))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.pay_url").value("https://pay.example/x"));
    }

    @Test
    void refusedLogAddAnswersItsMessage() throws Exception {
        // A FAIL stat with an errMsg is the refused case.
        server.expect(requestTo(business("LogAdd.ihtm"))).andRespond(json("{\"stat\":\"FAIL\",\"errMsg\":\"金额有误：0\"}"));
        // On refusal the code is 201, and data is the errMsg string itself rather than an object.
        mockMvc.perform(get("/wxPay/createrOrderJsapi?open_id=o1&amount=0&description=x&id=56&type=BUSI"))
                .andExpect(jsonPath("$.code").value(201))
                .andExpect(jsonPath("$.data").value("金额有误：0"));
    }
}
