/*
 * Exercises /logs, which answers a JSON array of strings. A wrong token, or a name that leaves the
 * log directory, gives a single refusal message. A missing file gives a single not-found message,
 * and otherwise the array holds the file's lines.
 */
package com.yk.weixinmp.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.yk.weixinmp.WebTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogControllerTest extends WebTestBase {

    /**
     * The token that the route accepts.
     */
    static final String LOG_TOKEN = "LOG_ACCESS_TOKEN_PLACEHOLDER";

    @Test
    void refusesWrongTokenAndNamesOutsideLogDir() throws Exception {
        mockMvc.perform(get("/logs").param("token", "wrong")).andExpect(content().json("[\"非法访问\"]"));
        // A "../" name must be refused even when the token is right.
        mockMvc.perform(get("/logs").param("token", LOG_TOKEN).param("name", "../application.yml"))
                .andExpect(content().json("[\"非法访问\"]"));
        mockMvc.perform(get("/logs").param("token", LOG_TOKEN).param("name", "missing.log"))
                .andExpect(content().json("[\"文件不存在\"]"));
    }

    @Test
    void readsLastLinesOrWholeFile() throws Exception {
        // Written under the relative "log" directory, which is created first if it does not exist.
        Path file = Path.of("log", "logcontroller-test.log");
        Files.createDirectories(file.getParent());
        Files.write(file, List.of("a", "b", "c"));
        try {
            // With lines=2 on a three-line file, only "b" and "c" come back. The strict comparison
            // fails if any extra line appears.
            mockMvc.perform(get("/logs").param("token", LOG_TOKEN).param("name", file.getFileName().toString()).param("lines", "2"))
                    .andExpect(content().json("[\"b\",\"c\"]", true));
            // With lines=0 the whole file comes back.
            mockMvc.perform(get("/logs").param("token", LOG_TOKEN).param("name", file.getFileName().toString()).param("lines", "0"))
                    .andExpect(content().json("[\"a\",\"b\",\"c\"]", true));
        } finally {
            // Deleted in finally so the file does not outlive a failed assertion.
            Files.delete(file);
        }
    }
}
