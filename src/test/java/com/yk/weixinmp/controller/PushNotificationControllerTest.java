/*
 * Posts each of the nine notice types and checks the template message each one sends to WeChat.
 * The test checks the template id taken from TemplateMessageProperties, the recipient, and a link
 * under the wx server URL that carries a DES-encrypted id. It also checks one data field per
 * template. Template ids are set directly on the shared bean before the expectations are queued.
 */
package com.yk.weixinmp.controller;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.yk.weixinmp.WebTestBase;
import com.yk.weixinmp.bean.TemplateMessageProperties;
import com.yk.weixinmp.util.DESUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;

class PushNotificationControllerTest extends WebTestBase {

    static final String SEND = "https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=" + TOKEN;
    /**
     * Shared request body. The 22-character code is cut for character_string fields to its first
     * 17 characters plus "...", giving the 20-character value in cut.
     */
    static final String BODY = "{\"openId\":\"o1\",\"id\":\"55\",\"paraId\":\"77\",\"code\":\"YW2024-0001-ABCDEFGHIJ\","
            + "\"estaName\":\"\",\"cost\":\"12.50\",\"tel\":\"13800000001\",\"name\":\"张先生\"}";

    @Autowired
    TemplateMessageProperties templates;

    /**
     * Queues one send call and checks touser, template_id, the full link (wx server URL plus path)
     * and the value of a single data field, answering success.
     */
    void expectSend(String templateId, String url, String key, String value) {
        server.expect(requestTo(SEND))
                .andExpect(jsonPath("$.touser").value("o1"))
                .andExpect(jsonPath("$.template_id").value(templateId))
                .andExpect(jsonPath("$.url").value(serverParam.getWxServerUrl() + url))
                .andExpect(jsonPath("$.data." + key + ".value").value(value))
                .andRespond(json("{\"errcode\":0,\"errmsg\":\"ok\",\"msgid\":1}"));
    }

    @Test
    void eachNoticeSendsItsTemplateWithTheEncryptedLink() throws Exception {
        // Set on the autowired bean, so the controller reads these ids on this test's requests.
        templates.setBindId("T_BIND");
        templates.setBusiInfoSign("T_SIGN");
        templates.setBusiId("T_BUSI");
        templates.setBusiFinishedId("T_BUSI_F");
        templates.setDeliId("T_DELI");
        templates.setDeliFinishedId("T_DELI_F");
        templates.setSetuId("T_SETU");
        templates.setSetuFinishedId("T_SETU_F");
        templates.setAccoDetaId("T_ACCO");
        // Computed in the test, which works only because encryption is deterministic, as
        // DesControllerTest checks.
        String id = DESUtil.encrypt("55");
        String cut = "YW2024-0001-ABCDE...";
        // The bind notice links to a fixed success page, with no id and no openid.
        expectSend("T_BIND", "/successful.html", "thing10", "---");
        // The busi, deli and setu notices differ only in the route fragment, and each carries the
        // encrypted id 55 plus open_id.
        expectSend("T_SIGN", "/#/busi?id=" + id + "&open_id=o1", "character_string2", cut);
        expectSend("T_BUSI", "/#/busi?id=" + id + "&open_id=o1", "amount9", "12.50");
        expectSend("T_BUSI_F", "/#/busi?id=" + id + "&open_id=o1", "thing3", "---");
        expectSend("T_DELI", "/#/deli?id=" + id + "&open_id=o1", "character_string6", cut);
        expectSend("T_DELI_F", "/#/deli?id=" + id + "&open_id=o1", "thing4", "---");
        expectSend("T_SETU", "/#/setu?id=" + id + "&open_id=o1", "thing8", "---");
        expectSend("T_SETU_F", "/#/setu?id=" + id + "&open_id=o1", "character_string1", cut);
        // The account notice encrypts paraId 77 as para_id instead of id and appends cost in plain
        // text.
        expectSend("T_ACCO", "/#/acc?para_id=" + DESUtil.encrypt("77") + "&open_id=o1&cost=12.50", "thing2", "---");

        // The names run in the same order as the queued sends.
        for (String notice : new String[]{"completeBind", "busiInfoSign", "busiInfo", "busiInfoFinished", "deliInfo",
                "deliInfoFinished", "setuInfo", "setuInfoFinished", "accoDeta"}) {
            // Each route answers 200 and echoes the openId from the body.
            mockMvc.perform(post("/api/pushNotification/" + notice).contentType(MediaType.APPLICATION_JSON).content(BODY))
                    .andExpect(MockMvcResultMatchers.jsonPath("$.code").value(200))
                    .andExpect(MockMvcResultMatchers.jsonPath("$.data.openId").value("o1"));
        }
        // Returns the template ids held by the bean, including the ones set above.
        mockMvc.perform(get("/api/pushNotification/getTemplateMessageProperties"))
                .andExpect(MockMvcResultMatchers.jsonPath("$.data.busiInfoSign").value("T_SIGN"));
    }
}
