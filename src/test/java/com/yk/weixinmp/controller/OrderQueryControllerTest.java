/*
 * Checks that the order-list routes forward to the business server and return its body unchanged.
 * The forwarded query is the session openid as open_id, followed by the caller's own query string.
 * It also checks that page paths demand a session openid even when open_id is given as a
 * parameter.
 */
package com.yk.weixinmp.controller;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.yk.weixinmp.WebTestBase;
import com.yk.weixinmp.exception.ServiceException;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class OrderQueryControllerTest extends WebTestBase {

    @Test
    void queriesForwardTheSessionOpenidAndTheQuery() throws Exception {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("openid", "o1");
        // open_id comes first, then the caller's parameters in their original order.
        server.expect(requestTo(business("BusiList.ihtm") + "?open_id=o1&star_inde=0&page_size=5"))
                .andRespond(json("{\"stat\":\"OK\",\"data\":[{\"code\":\"B1\"}]}"));
        server.expect(requestTo(business("ReceList.ihtm") + "?open_id=o1"))
                .andRespond(json("{\"stat\":\"OK\",\"data\":[]}"));
        // 已编码的查询参数原样转发
        server.expect(requestTo(business("DeliList.ihtm") + "?open_id=o1&key=%E6%98%9F"))
                .andRespond(json("{\"stat\":\"OK\",\"data\":[]}"));
        // The strict JSON comparison shows that the business body is returned exactly as received.
        mockMvc.perform(get("/order/getBusiList?star_inde=0&page_size=5").session(session))
                .andExpect(content().json("{\"stat\":\"OK\",\"data\":[{\"code\":\"B1\"}]}", true));
        mockMvc.perform(get("/order/getReceList").session(session))
                .andExpect(content().json("{\"stat\":\"OK\",\"data\":[]}", true));
        // URI.create keeps %E6%98%9F as it is, so MockMvc does not encode it again, and the
        // forwarded URL must carry the same escapes.
        mockMvc.perform(get(URI.create("/order/getDeliList?key=%E6%98%9F")).session(session))
                .andExpect(content().json("{\"stat\":\"OK\",\"data\":[]}", true));
    }

    /**
     * MockMvc rethrows an unhandled exception wrapped in a servlet exception, so the assertion
     * looks at the cause.
     */
    @Test
    void pagesNeedASessionEvenWithAnOpenIdParameter() throws Exception {
        // 页面不是控制器方法，拦截器的异常不经全局异常处理
        assertThatThrownBy(() -> mockMvc.perform(get("/page/accoDeta").param("open_id", "o1")))
                .hasCauseInstanceOf(ServiceException.class);
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("openid", "o1");
        // With the session present the request passes the check and reaches resource lookup, which
        // answers 404 for this path.
        mockMvc.perform(get("/page/accoDeta").param("open_id", "o1").session(session)).andExpect(status().isNotFound());
    }
}
