/*
 * Covers the OAuth2 sign-in flow. The steps are building the authorize URL, exchanging the code,
 * checking membership with ClieUserChec on the business server, reading the sns userinfo and
 * reading the session openid. A session gets an openid only when the code exchange succeeds and
 * the member check answers MEMB_SYS. Other statCodes are returned as data with code 201, and later
 * calls on that session then fail. An openid in a request parameter cannot sign the session in as
 * a different user.
 */
package com.yk.weixinmp.controller;

import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.yk.weixinmp.WebTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class Oauth2ControllerTest extends WebTestBase {

    /**
     * Queues one member-check call for the openid, answering stat OK with the given statCode and a
     * fixed userName.
     */
    void expectChec(String openid, String statCode) {
        server.expect(requestTo(business("ClieUserChec.ihtm") + "?open_id=" + openid))
                .andRespond(json("{\"stat\":\"OK\",\"data\":{\"userName\":\"星辰装饰\",\"statCode\":\"" + statCode + "\"}}"));
    }

    @Test
    void authorizeBuildsTheWeChatUrl() throws Exception {
        // The redirectUri, including its '#' fragment, is percent-encoded into redirect_uri. The
        // URL uses scope snsapi_userinfo and state 1000 and ends with #wechat_redirect.
        mockMvc.perform(get("/authorize").param("redirectUri", "http://localhost:8080/#/busi"))
                .andExpect(jsonPath("$.data").value("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + wxMpProperties.getAppId()
                        + "&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2F%23%2Fbusi&response_type=code&scope=snsapi_userinfo&state=1000#wechat_redirect"));
    }

    @Test
    void codeSignsAMemberInForTheSession() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // Queued in the order code exchange, member check, userinfo, member check. The flow
        // therefore checks membership for o1 twice, once before and once after the userinfo call.
        server.expect(requestTo(oauthUrl("c1"))).andRespond(json("{\"access_token\":\"SNS1\",\"expires_in\":7200,\"openid\":\"o1\"}"));
        expectChec("o1", "MEMB_SYS");
        server.expect(requestTo("https://api.weixin.qq.com/sns/userinfo?access_token=SNS1&openid=o1&lang=zh_CN"))
                .andRespond(json("{\"openid\":\"o1\",\"nickname\":\"小明\"}"));
        expectChec("o1", "MEMB_SYS");

        // The result merges the token answer (openid and access_token) with the member-check data
        // under data.data.
        mockMvc.perform(get("/getuserinfo").param("code", "c1").session(session))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.openid").value("o1"))
                .andExpect(jsonPath("$.data.access_token").value("SNS1"))
                .andExpect(jsonPath("$.data.data.userName").value("星辰装饰"));
        // The userinfo answer is returned in data as raw JSON text, not as an object.
        mockMvc.perform(get("/getSnsUserinfo").param("accessToken", "SNS1").session(session))
                .andExpect(jsonPath("$.data").value("{\"openid\":\"o1\",\"nickname\":\"小明\"}"));
        // Reads the openid that /getuserinfo stored in this session.
        mockMvc.perform(get("/getUserOpenid").session(session))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.openid").value("o1"));
    }

    @Test
    void refusedCodesAndNonMembersAreNotSignedIn() throws Exception {
        // Queued for the refused-code case, the non-member case and the disabled-member case that
        // follow.
        server.expect(requestTo(oauthUrl("used"))).andRespond(json("{\"errcode\":40163,\"errmsg\":\"code been used\"}"));
        server.expect(requestTo(oauthUrl("c2"))).andRespond(json("{\"access_token\":\"SNS2\",\"openid\":\"o2\"}"));
        expectChec("o2", "UN_BIND");
        expectChec("o3", "UN_ENAB");

        // A refused code gives 201, with WeChat's error JSON as text in data.
        mockMvc.perform(get("/getuserinfo").param("code", "used"))
                .andExpect(jsonPath("$.code").value(201))
                .andExpect(jsonPath("$.data", startsWith("{\"errcode\":40163")));
        // A member check that answers UN_BIND gives 201 with that statCode, and no session is
        // used.
        mockMvc.perform(get("/getuserinfo").param("code", "c2"))
                .andExpect(jsonPath("$.code").value(201))
                .andExpect(jsonPath("$.data").value("UN_BIND"));
        // Without a signed-in session, the userinfo route answers 201 before any outbound call is
        // made.
        mockMvc.perform(get("/getSnsUserinfo").param("accessToken", "SNS2")).andExpect(jsonPath("$.code").value(201));

        MockHttpSession session = new MockHttpSession();
        session.setAttribute("openid", "o3");
        // The openid parameter matches the session openid, so the member check runs. Its UN_ENAB
        // answer is returned as data.
        mockMvc.perform(get("/getRequestOpenid").param("openid", "o3").session(session))
                .andExpect(jsonPath("$.data").value("UN_ENAB"));
        // After a refused check, the session still does not count as signed in.
        mockMvc.perform(get("/getUserOpenid").session(session)).andExpect(jsonPath("$.data").value("登录失败"));
        // The literal string "undefined" is refused as an openid.
        mockMvc.perform(get("/getRequestOpenid").param("openid", "undefined")).andExpect(jsonPath("$.code").value(201));
        // 参数中的openid不能让会话登录为该用户
        mockMvc.perform(get("/getRequestOpenid").param("openid", "o4").session(session)).andExpect(jsonPath("$.code").value(201));
        // The attempt with another openid also left the session unsigned.
        mockMvc.perform(get("/getUserOpenid").session(session)).andExpect(jsonPath("$.data").value("登录失败"));
        // An unknown QR scene id gives 201.
        mockMvc.perform(get("/getContextOpenid").param("id", "QR_never")).andExpect(jsonPath("$.code").value(201));
    }
}
