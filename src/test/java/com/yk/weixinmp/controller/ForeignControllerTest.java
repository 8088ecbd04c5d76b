/*
 * Drives the QR-code login route against mocked WeChat calls. The first test queues two
 * qrcode/create expectations matched on their JSON fields. It shows that id 1002 gets a showqrcode
 * link built from the ticket, while id 000 gets the url from WeChat's answer. The second test
 * shows that a 40001 answer on create makes the controller fetch a new token. When that fetch is
 * refused as well, the route answers code 218 with its failure text.
 */
package com.yk.weixinmp.controller;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.yk.weixinmp.WebTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;

class ForeignControllerTest extends WebTestBase {

    /**
     * Built from the shared TOKEN, so a create call made with any other token fails to match.
     */
    static final String CREATE = "https://api.weixin.qq.com/cgi-bin/qrcode/create?access_token=" + TOKEN;

    @Test
    void qrCodeForTheScene() throws Exception {
        // The scene string must be the id from the query, and expire_seconds must come from the
        // configured properties.
        server.expect(requestTo(CREATE))
                .andExpect(jsonPath("$.action_name").value("QR_STR_SCENE"))
                .andExpect(jsonPath("$.expire_seconds").value(wxMpProperties.getExpireSeconds()))
                .andExpect(jsonPath("$.action_info.scene.scene_str").value("1002"))
                .andRespond(json("{\"ticket\":\"gQ+a/b=\",\"expire_seconds\":2592000,\"url\":\"http://weixin.qq.com/q/x1\"}"));
        // This answer carries no expire_seconds, and the test expects WeChat's own url to be
        // returned as the result.
        server.expect(requestTo(CREATE)).andExpect(jsonPath("$.action_info.scene.scene_str").value("000"))
                .andRespond(json("{\"ticket\":\"gQ2\",\"url\":\"http://weixin.qq.com/q/x0\"}"));

        // The ticket "gQ+a/b=" must come back percent-encoded as gQ%2Ba%2Fb%3D in the ticket
        // parameter.
        mockMvc.perform(get("/api/login/generateQrCode").param("id", "1002"))
                .andExpect(MockMvcResultMatchers.jsonPath("$.data.id").value("1002"))
                .andExpect(MockMvcResultMatchers.jsonPath("$.data.qrCodeUrl").value("https://mp.weixin.qq.com/cgi-bin/showqrcode?ticket=gQ%2Ba%2Fb%3D"));
        mockMvc.perform(get("/api/login/generateQrCode").param("id", "000"))
                .andExpect(MockMvcResultMatchers.jsonPath("$.data.qrCodeUrl").value("http://weixin.qq.com/q/x0"));
    }

    @Test
    void refusedTokenIsRefreshed() throws Exception {
        server.expect(requestTo(CREATE)).andRespond(json("{\"errcode\":40001,\"errmsg\":\"invalid credential\"}"));
        // After the 40001 answer, the next call must be the token URL built from the configured
        // app id and secret, and a 40164 answer leaves no usable token.
        server.expect(requestTo(tokenUrl(wxMpProperties.getAppId(), wxMpProperties.getSecret())))
                .andRespond(json("{\"errcode\":40164,\"errmsg\":\"invalid ip\"}"));
        mockMvc.perform(get("/api/login/generateQrCode").param("id", "1002"))
                .andExpect(MockMvcResultMatchers.jsonPath("$.code").value(218))
                .andExpect(MockMvcResultMatchers.jsonPath("$.data").value("获取失败"));
    }
}
