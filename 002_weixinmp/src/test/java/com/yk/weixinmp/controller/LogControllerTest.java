package com.yk.weixinmp.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class LogControllerTest {

    static final String TOKEN = "LOG_ACCESS_TOKEN_PLACEHOLDER";

    @Autowired
    MockMvc mockMvc;

    @Test
    void refusesWrongTokenAndNamesOutsideLogDir() throws Exception {
        mockMvc.perform(get("/logs").param("token", "wrong")).andExpect(content().json("[\"非法访问\"]"));
        mockMvc.perform(get("/logs").param("token", TOKEN).param("name", "../application.yml"))
                .andExpect(content().json("[\"非法访问\"]"));
        mockMvc.perform(get("/logs").param("token", TOKEN).param("name", "missing.log"))
                .andExpect(content().json("[\"文件不存在\"]"));
    }

    @Test
    void readsLastLinesOrWholeFile() throws Exception {
        Path file = Path.of("log", "logcontroller-test.log");
        Files.createDirectories(file.getParent());
        Files.write(file, List.of("a", "b", "c"));
        try {
            mockMvc.perform(get("/logs").param("token", TOKEN).param("name", file.getFileName().toString()).param("lines", "2"))
                    .andExpect(content().json("[\"b\",\"c\"]", true));
            mockMvc.perform(get("/logs").param("token", TOKEN).param("name", file.getFileName().toString()).param("lines", "0"))
                    .andExpect(content().json("[\"a\",\"b\",\"c\"]", true));
        } finally {
            Files.delete(file);
        }
    }
}
