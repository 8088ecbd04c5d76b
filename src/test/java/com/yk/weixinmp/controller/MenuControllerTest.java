/*
 * Checks menu synchronization. The route reads the current self-menu, posts a rebuilt menu to
 * menu/create and returns WeChat's JSON answer. The CURRENT and CREATED fixtures show the
 * conversion. A news button becomes media_id, with its value as the media_id. A view button is
 * kept unchanged. A miniprogram button keeps its appid and pagepath, but its url is replaced. Text
 * and img buttons are dropped, and a parent left with no children disappears. An error on the read
 * means no create call is made. Delete returns WeChat's result unchanged.
 */
package com.yk.weixinmp.controller;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.yk.weixinmp.WebTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;

class MenuControllerTest extends WebTestBase {

    /**
     * Read-side shape, in which sub_button wraps its children in an object with a "list" field,
     * and is_menu_open sits beside the buttons.
     */
    static final String CURRENT = "{\"is_menu_open\":1,\"selfmenu_info\":{\"button\":["
            + "{\"type\":\"news\",\"name\":\"公司介绍\",\"value\":\"M1\",\"news_info\":{\"list\":[]}},"
            + "{\"type\":\"view\",\"name\":\"会员中心\",\"url\":\"http://localhost/\"},"
            + "{\"name\":\"更多\",\"sub_button\":{\"list\":["
            + "{\"type\":\"miniprogram\",\"name\":\"助手\",\"url\":\"http://a/\",\"appid\":\"wxa\",\"pagepath\":\"pages/i\"},"
            + "{\"type\":\"text\",\"name\":\"客服\",\"value\":\"电话\"}]}},"
            + "{\"name\":\"旧菜单\",\"sub_button\":{\"list\":[{\"type\":\"img\",\"name\":\"图片\",\"value\":\"x\"}]}}]}}";

    /**
     * Create-side shape, in which sub_button is a plain array. The last parent is missing because
     * its only child was an img button, and the text child of the third parent is missing too.
     */
    static final String CREATED = "{\"button\":["
            + "{\"type\":\"media_id\",\"name\":\"公司介绍\",\"media_id\":\"M1\"},"
            + "{\"type\":\"view\",\"name\":\"会员中心\",\"url\":\"http://localhost/\"},"
            + "{\"name\":\"更多\",\"sub_button\":["
            + "{\"type\":\"miniprogram\",\"name\":\"助手\",\"url\":\"https://www.baidu.com/\",\"appid\":\"wxa\",\"pagepath\":\"pages/i\"}]}]}";

    @Test
    void synchronizationRecreatesTheSupportedButtons() throws Exception {
        server.expect(requestTo("https://api.weixin.qq.com/cgi-bin/get_current_selfmenu_info?access_token=" + TOKEN))
                .andRespond(json(CURRENT));
        // The create body is compared strictly, so any extra button or field fails the test.
        server.expect(requestTo("https://api.weixin.qq.com/cgi-bin/menu/create?access_token=" + TOKEN))
                .andExpect(method(HttpMethod.POST))
                .andExpect(content().json(CREATED, true))
                .andRespond(json("{\"errcode\":0,\"errmsg\":\"ok\"}"));
        // An errcode of 0 is the create answer passed through.
        mockMvc.perform(get("/api/menu/synchronization")).andExpect(MockMvcResultMatchers.jsonPath("$.errcode").value(0));
    }

    @Test
    void synchronizationAnswersWeChatsErrorWithoutCreating() throws Exception {
        // Only the read is queued, so any create call would be an unexpected request and fail the
        // test.
        server.expect(requestTo("https://api.weixin.qq.com/cgi-bin/get_current_selfmenu_info?access_token=" + TOKEN))
                .andRespond(json("{\"errcode\":40001,\"errmsg\":\"invalid credential\"}"));
        // WeChat's error code is returned to the caller as it came.
        mockMvc.perform(get("/api/menu/synchronization")).andExpect(MockMvcResultMatchers.jsonPath("$.errcode").value(40001));
    }

    @Test
    void deleteAnswersWeChatsResult() throws Exception {
        server.expect(requestTo("https://api.weixin.qq.com/cgi-bin/menu/delete?access_token=" + TOKEN))
                .andRespond(json("{\"errcode\":40001,\"errmsg\":\"invalid credential\"}"));
        // Both the errcode and the errmsg come back unchanged.
        mockMvc.perform(get("/api/menu/delete"))
                .andExpect(MockMvcResultMatchers.jsonPath("$.errcode").value(40001))
                .andExpect(MockMvcResultMatchers.jsonPath("$.errmsg").value("invalid credential"));
    }
}
