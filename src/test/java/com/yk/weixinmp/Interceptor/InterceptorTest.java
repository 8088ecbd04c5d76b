/*
 * Checks routing through MockMvc. Legacy .html page paths redirect to front-end hash routes with
 * the query string kept. An order query with no openid in the session answers 401 with the
 * login-failure text in data.
 */
package com.yk.weixinmp.Interceptor;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.yk.weixinmp.WebTestBase;

import org.junit.jupiter.api.Test;

class InterceptorTest extends WebTestBase {

    @Test
    void htmlPagesRedirectToFrontEndRoutesWithQuery() throws Exception {
        mockMvc.perform(get("/deli/deli.html?id=1")).andExpect(redirectedUrl("/#/deli?id=1"));
        // Without a query the redirect carries none, and the index page maps to the busi route.
        mockMvc.perform(get("/index/index.html")).andExpect(redirectedUrl("/#/busi"));
    }

    @Test
    void orderQueriesNeedASessionOpenid() throws Exception {
        // No session is attached, so no openid is present.
        mockMvc.perform(get("/order/getBusiList"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.data").value("登录失败"));
    }
}
