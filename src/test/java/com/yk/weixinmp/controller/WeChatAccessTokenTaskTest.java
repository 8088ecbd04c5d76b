/*
 * Checks the token task. refreshToken fetches a token, stores it in wxMpProperties and lists the
 * private templates. It assigns listed templates to TemplateMessageProperties fields by title and
 * content, and adds each missing one through api_add_template using a short id and a keyword. If
 * the template list fails, the new token is kept and no template is added. If the token fetch is
 * refused, the old token and the empty templates remain. The template bean is cleared before each
 * test.
 */
package com.yk.weixinmp.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;

import com.yk.weixinmp.WebTestBase;
import com.yk.weixinmp.bean.TemplateMessageProperties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

class WeChatAccessTokenTaskTest extends WebTestBase {

    /**
     * Carries NEW_TOKEN, so the add calls must use the token just fetched, not TOKEN.
     */
    static final String ADD = "https://api.weixin.qq.com/cgi-bin/template/api_add_template?access_token=NEW_TOKEN";

    @Autowired
    WeChatAccessTokenTask task;
    @Autowired
    TemplateMessageProperties templates;

    @BeforeEach
    void noTemplates() {
        // Copies every property of a fresh instance, nulls included, onto the shared bean. This
        // clears ids left by other tests in the same context.
        BeanUtils.copyProperties(new TemplateMessageProperties(), templates);
    }

    void expectToken(String answer) {
        // Queues the token call for the configured app id and secret, with the given answer.
        server.expect(requestTo(tokenUrl(wxMpProperties.getAppId(), wxMpProperties.getSecret()))).andRespond(json(answer));
    }

    /**
     * Checks the short id and the first keyword name, then answers with the template id that the
     * field should receive.
     */
    void expectAdd(String shortId, String keyword, String templateId) {
        server.expect(requestTo(ADD)).andExpect(jsonPath("$.template_id_short").value(shortId))
                .andExpect(jsonPath("$.keyword_name_list[0]").value(keyword))
                .andRespond(json("{\"errcode\":0,\"template_id\":\"" + templateId + "\"}"));
    }

    @Test
    void tokenThenListedTitlesMappedAndMissingTemplatesAdded() throws Exception {
        expectToken("{\"access_token\":\"NEW_TOKEN\",\"expires_in\":7200}");
        // Two entries share one title and are told apart by their content. The one with a
        // salesperson line maps to busiInfoSign, and the one with consignee and address lines maps
        // to deliFinishedId. L_OTHER matches no field.
        server.expect(requestTo("https://api.weixin.qq.com/cgi-bin/template/get_all_private_template?access_token=NEW_TOKEN"))
                .andRespond(json("{\"template_list\":["
                        + "{\"template_id\":\"L_BUSI\",\"title\":\"客户新订单处理通知\",\"content\":\"订单编号:{{a.DATA}}\\n\"},"
                        + "{\"template_id\":\"L_SIGN\",\"title\":\"订单签收提醒\",\"content\":\"订单号:{{a.DATA}}\\n业务员:{{b.DATA}}\\n签收时间:{{c.DATA}}\\n\"},"
                        + "{\"template_id\":\"L_DELI_F\",\"title\":\"订单签收提醒\",\"content\":\"订单号:{{a.DATA}}\\n收货人:{{b.DATA}}\\n收货地址:{{c.DATA}}\\n签收时间:{{d.DATA}}\\n\"},"
                        + "{\"template_id\":\"L_BIND\",\"title\":\"用户注册成功通知\",\"content\":\"\"},"
                        + "{\"template_id\":\"L_OTHER\",\"title\":\"其他通知\",\"content\":\"\"}]}"));
        // Four fields are filled from the list, so these five adds fill the other five, nine in
        // all.
        expectAdd("49060", "订单编号", "A_BUSI_F");
        expectAdd("46037", "送货单号", "A_DELI");
        expectAdd("45265", "安装单号", "A_SETU");
        expectAdd("52599", "安装单号", "A_SETU_F");
        expectAdd("45323", "客户名称", "A_ACCO");

        task.refreshToken();

        // The fetched token replaced TOKEN.
        assertThat(wxMpProperties.getAccessToken()).isEqualTo("NEW_TOKEN");
        // These four ids come from the list, so no add call was made for them.
        assertThat(templates.getBusiId()).isEqualTo("L_BUSI");
        assertThat(templates.getBusiInfoSign()).isEqualTo("L_SIGN");
        assertThat(templates.getDeliFinishedId()).isEqualTo("L_DELI_F");
        assertThat(templates.getBindId()).isEqualTo("L_BIND");
        // These five ids come from the add answers.
        assertThat(templates.getBusiFinishedId()).isEqualTo("A_BUSI_F");
        assertThat(templates.getDeliId()).isEqualTo("A_DELI");
        assertThat(templates.getSetuId()).isEqualTo("A_SETU");
        assertThat(templates.getSetuFinishedId()).isEqualTo("A_SETU_F");
        assertThat(templates.getAccoDetaId()).isEqualTo("A_ACCO");
    }

    @Test
    void failedTemplateListAddsNoTemplates() {
        expectToken("{\"access_token\":\"NEW_TOKEN\",\"expires_in\":7200}");
        server.expect(requestTo("https://api.weixin.qq.com/cgi-bin/template/get_all_private_template?access_token=NEW_TOKEN"))
                .andRespond(json("{\"errcode\":48001,\"errmsg\":\"api unauthorized\"}"));
        // A 48001 answer on the template list must not stop the task from keeping the new token.
        task.refreshToken();
        assertThat(wxMpProperties.getAccessToken()).isEqualTo("NEW_TOKEN");
        // Still null, and since no add is queued, any add call would also fail the test.
        assertThat(templates.getBindId()).isNull();
    }

    @Test
    void refusedTokenKeepsTheOldOne() {
        expectToken("{\"errcode\":40125,\"errmsg\":\"invalid appsecret\"}");
        // Calls getRefreshToken, not refreshToken, and a refused token must leave TOKEN in place.
        task.getRefreshToken();
        assertThat(wxMpProperties.getAccessToken()).isEqualTo(TOKEN);
        assertThat(templates.getBindId()).isNull();
    }
}
