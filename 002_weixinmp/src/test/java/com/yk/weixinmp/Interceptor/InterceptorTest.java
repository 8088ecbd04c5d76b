package com.yk.weixinmp.Interceptor;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class InterceptorTest {

    @Autowired
    MockMvc mockMvc;

    @Test
    void htmlPagesRedirectToFrontEndRoutesWithQuery() throws Exception {
        mockMvc.perform(get("/deli/deli.html?id=1")).andExpect(redirectedUrl("/#/deli?id=1"));
        mockMvc.perform(get("/index/index.html")).andExpect(redirectedUrl("/#/busi"));
    }

    @Test
    void orderQueriesNeedASessionOpenid() throws Exception {
        mockMvc.perform(get("/order/getBusiList"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.data").value("登录失败"));
    }
}
