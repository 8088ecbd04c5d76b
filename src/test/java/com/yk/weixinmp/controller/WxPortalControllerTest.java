/*
 * Drives the WeChat message endpoint /wechat end to end. GET requests test the signature echo.
 * POST requests push XML messages and events signed with the configured token, after each test has
 * queued the business calls it expects on the mocked REST server. Replies are checked as XML
 * fragments, covering keyword replies, registration links, customer binding by QR scene, and the
 * login scene, whose openid is then read from /getContextOpenid.
 */
package com.yk.weixinmp.controller;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.yk.weixinmp.WebTestBase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.client.match.MockRestRequestMatchers;
import org.springframework.test.web.servlet.ResultActions;

class WxPortalControllerTest extends WebTestBase {

    /**
     * Builds a WeChat-style signature: the parts are sorted in place, joined with no separator,
     * hashed with SHA-1 and written as lowercase hex. For example, token, "1" and "2" are sorted
     * before joining, so the argument order does not matter.
     */
    static String sign(String... parts) throws Exception {
        Arrays.sort(parts);
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps leading zeros, so the 20-byte digest always gives 40 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Wraps the inner XML in a message from openid to gh_account and posts it as UTF-8 text/xml
     * bytes. The timestamp 1700000000 and nonce n1 must match what the two-argument overload
     * signs.
     */
    ResultActions push(String signature, String openid, String inner) throws Exception {
        String xml = "<xml><ToUserName><![CDATA[gh_account]]></ToUserName><FromUserName><![CDATA[" + openid
                + "]]></FromUserName><CreateTime>1700000000</CreateTime>" + inner + "</xml>";
        return mockMvc.perform(post("/wechat").param("signature", signature).param("timestamp", "1700000000")
                .param("nonce", "n1").contentType("text/xml").content(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Signs with the configured token plus the same fixed timestamp and nonce, so these pushes
     * pass the signature check.
     */
    ResultActions push(String openid, String inner) throws Exception {
        return push(sign(wxMpProperties.getToken(), "1700000000", "n1"), openid, inner);
    }

    /**
     * An empty key still yields an empty EventKey element, which is how a subscribe without a
     * scene is sent.
     */
    static String event(String event, String key) {
        return "<MsgType><![CDATA[event]]></MsgType><Event><![CDATA[" + event + "]]></Event><EventKey><![CDATA[" + key + "]]></EventKey>";
    }

    /**
     * A reply swaps the addresses: it goes to the user's openid and comes from gh_account.
     */
    static String reply(String openid) {
        return "<ToUserName><![CDATA[" + openid + "]]></ToUserName><FromUserName><![CDATA[gh_account]]></FromUserName>";
    }

    /**
     * Queues one ClieUserChec call for this openid, matched by its open_id query, and answers OK
     * with the given data JSON.
     */
    void expectChec(String openid, String data) {
        server.expect(requestTo(business("ClieUserChec.ihtm") + "?open_id=" + openid))
                .andRespond(json("{\"stat\":\"OK\",\"errMsg\":\"\",\"data\":" + data + "}"));
    }

    /**
     * Covers both sides of the check: the echo for a good signature, and empty bodies for a wrong
     * token or a bad POST signature.
     */
    @Test
    void signatureCheckEchoesOnlyForTheConfiguredToken() throws Exception {
        // The token is signed with timestamp 1 and nonce 2, the same values sent as parameters.
        String good = sign(wxMpProperties.getToken(), "1", "2");
        mockMvc.perform(get("/wechat").param("signature", good).param("timestamp", "1").param("nonce", "2").param("echostr", "e1"))
                .andExpect(content().string("e1"));
        // A signature made with another token gets an empty body instead of the echo.
        mockMvc.perform(get("/wechat").param("signature", sign("other", "1", "2")).param("timestamp", "1").param("nonce", "2").param("echostr", "e1"))
                .andExpect(content().string(""));
        // The literal signature "bad" gets an empty body, so the text message is not answered.
        push("bad", "o1", "<MsgType><![CDATA[text]]></MsgType><Content><![CDATA[发货]]></Content>").andExpect(content().string(""));
    }

    @Test
    void textGetsTheKeywordReplyOfTheSegmentedWords() throws Exception {
        // The keyword lookup is a JSON POST with type KEY, and its msg must hold both the full
        // text and the segmented word 发货 followed by a semicolon.
        server.expect(requestTo(business("KeyRepl.ihtm"))).andExpect(method(HttpMethod.POST))
                .andExpect(MockRestRequestMatchers.jsonPath("$.type").value("KEY"))
                .andExpect(MockRestRequestMatchers.jsonPath("$.msg").value(containsString("什么时候发货")))
                .andExpect(MockRestRequestMatchers.jsonPath("$.msg").value(containsString("发货;")))
                .andRespond(json("{\"stat\":\"OK\",\"data\":\"三天内发货\"}"));
        // The data from KeyRepl becomes a text reply addressed to o1.
        push("o1", "<MsgType><![CDATA[text]]></MsgType><Content><![CDATA[什么时候发货]]></Content>")
                .andExpect(content().string(containsString(reply("o1"))))
                .andExpect(content().string(containsString("<MsgType><![CDATA[text]]></MsgType><Content><![CDATA[三天内发货]]></Content>")));
    }

    @Test
    void registerAndPlainSubscribeGetTheRegisterReply() throws Exception {
        // o1 is unbound with calcCode C9, and the link request passes C9 as customerId.
        expectChec("o1", "{\"statCode\":\"UN_BIND\",\"calcCode\":\"C9\"}");
        server.expect(requestTo("http://127.0.0.1:8090/api/wxa/generateUrllink?publicAccountOpenid=o1&customerId=C9"))
                .andRespond(json("{\"code\":200,\"message\":\"成功\",\"data\":{\"errcode\":0,\"url_link\":\"https://wxaurl.cn/r1\"}}"));
        expectChec("o2", "{\"statCode\":\"MEMB_SYS\"}");
        expectChec("o3", "{\"statCode\":\"UN_BIND\"}");
        // o3 has no calcCode, so customerId is sent as the text null, and the link server answers
        // code 201 with errcode 40097.
        server.expect(requestTo("http://127.0.0.1:8090/api/wxa/generateUrllink?publicAccountOpenid=o3&customerId=null"))
                .andRespond(json("{\"code\":201,\"message\":\"缺少customerId\",\"data\":{\"errcode\":40097}}"));
        expectChec("o4", "{\"statCode\":\"UN_ENAB\"}");

        // The url_link is wrapped in an anchor inside the reply text.
        push("o1", "<MsgType><![CDATA[text]]></MsgType><Content><![CDATA[我要注册]]></Content>")
                .andExpect(content().string(containsString("<a href=\"https://wxaurl.cn/r1\">开始注册会员>>></a>")));
        // 没有场景值的关注：回复注册信息，不去绑定
        push("o2", event("subscribe", "")).andExpect(content().string(containsString("<![CDATA[已注册]]>")));
        // The link server's message 缺少customerId is appended after a comma to the fixed error
        // text.
        push("o3", "<MsgType><![CDATA[text]]></MsgType><Content><![CDATA[注册]]></Content>")
                .andExpect(content().string(containsString("获取注册方式有误,缺少customerId")));
        // Status UN_ENAB gives the disabled message on a plain subscribe.
        push("o4", event("subscribe", "")).andExpect(content().string(containsString("已停用,请联系管理员")));
    }

    @Test
    void customerSceneBindsOnSubscribeAndScan() throws Exception {
        // The subscribe key qrscene_1002 must bind id 1002, so the qrscene_ prefix is stripped;
        // the SCAN key 9 is used as sent.
        server.expect(requestTo(business("ClieUserBind.ihtm"))).andExpect(MockRestRequestMatchers.content().formDataContains(Map.of("id", "1002", "open_id", "o5")))
                .andRespond(json("{\"stat\":\"OK\",\"errMsg\":\"绑定成功\"}"));
        server.expect(requestTo(business("ClieUserBind.ihtm"))).andExpect(MockRestRequestMatchers.content().formDataContains(Map.of("id", "9", "open_id", "o5")))
                .andRespond(json("{\"stat\":\"FAIL\",\"errMsg\":\"客户编号不存在：9\"}"));
        // A successful bind echoes errMsg as the reply.
        push("o5", event("subscribe", "qrscene_1002")).andExpect(content().string(containsString("<![CDATA[绑定成功]]>")));
        // A refused bind also answers with its errMsg, here the unknown-customer text.
        push("o5", event("SCAN", "9")).andExpect(content().string(containsString("<![CDATA[客户编号不存在：9]]>")));
    }

    @Test
    void loginSceneStoresTheOpenidForTheWebPage() throws Exception {
        // The login scene checks the user first; MEMB_SYS with a user name lets it succeed.
        expectChec("o6", "{\"statCode\":\"MEMB_SYS\",\"userName\":\"星辰\"}");
        // SCAN with key QR_login1 stores o6 under that key.
        push("o6", event("SCAN", "QR_login1")).andExpect(content().string(containsString("<![CDATA[授权成功，请点击确认]]>")));
        // The stored openid is returned under data.openid with code 200; a second read gets 201.
        mockMvc.perform(get("/getContextOpenid").param("id", "QR_login1"))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.openid").value("o6"));
        // 取过一次即删除
        mockMvc.perform(get("/getContextOpenid").param("id", "QR_login1")).andExpect(jsonPath("$.code").value(201));

        // Scene 000 answers the sender's own openid as text, and no business call is expected for
        // it.
        push("o7", event("subscribe", "qrscene_000")).andExpect(content().string(containsString("<Content><![CDATA[o7]]></Content>")));
        // Unsubscribe still gets a fixed text reply.
        push("o7", event("unsubscribe", "")).andExpect(content().string(containsString("<![CDATA[欢迎您最次关注]]>")));
    }
}
