package com.yk.weixinmp.controller;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.yk.weixinmp.WebTestBase;
import com.yk.weixinmp.exception.ServiceException;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class OrderQueryControllerTest extends WebTestBase {

    @Test
    void queriesForwardTheSessionOpenidAndTheQuery() throws Exception {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("openid", "o1");
        server.expect(requestTo(business("BusiList.ihtm") + "?open_id=o1&star_inde=0&page_size=5"))
                .andRespond(json("{\"stat\":\"OK\",\"data\":[{\"code\":\"B1\"}]}"));
        server.expect(requestTo(business("ReceList.ihtm") + "?open_id=o1"))
                .andRespond(json("{\"stat\":\"OK\",\"data\":[]}"));
        mockMvc.perform(get("/order/getBusiList?star_inde=0&page_size=5").session(session))
                .andExpect(content().json("{\"stat\":\"OK\",\"data\":[{\"code\":\"B1\"}]}", true));
        mockMvc.perform(get("/order/getReceList").session(session))
                .andExpect(content().json("{\"stat\":\"OK\",\"data\":[]}", true));
    }

    @Test
    void pagesListedInTheInterceptorPassWithAnOpenIdParameter() throws Exception {
        mockMvc.perform(get("/page/accoDeta").param("open_id", "o1")).andExpect(status().isNotFound());
        // 页面不是控制器方法，拦截器的异常不经全局异常处理
        assertThatThrownBy(() -> mockMvc.perform(get("/page/accoDeta").param("open_id", "")))
                .hasCauseInstanceOf(ServiceException.class);
        assertThatThrownBy(() -> mockMvc.perform(get("/page/other").param("open_id", "o1")))
                .hasCauseInstanceOf(ServiceException.class);
    }
}
