/*
 * Checks the encryption and verification routes through MockMvc. Encryption must be deterministic,
 * must differ from its input and may use only URL-safe Base64 characters. The id variant must
 * decode to exactly one 16-byte AES block, and the text-file and certificate routes must answer
 * fixed bodies.
 */
package com.yk.weixinmp.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.yk.weixinmp.WebTestBase;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class DesControllerTest extends WebTestBase {

    /**
     * Fails unless the status is 200, then returns the body as a string so that two calls can be
     * compared.
     */
    String body(String url) throws Exception {
        return mockMvc.perform(get(url)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    @Test
    void encryptGivesStableUrlSafeCiphertext() throws Exception {
        String cipher = body("/encrypt/12345");
        // Calling twice with the same input must give the same ciphertext, and that ciphertext may
        // contain no '+', '/' or '=' characters.
        assertThat(cipher).matches("[A-Za-z0-9_-]+").isNotEqualTo("12345").isEqualTo(body("/encrypt/12345"));
        // A one-digit change in the input, 12345 to 12346, must give a different ciphertext.
        assertThat(body("/encrypt/12346")).isNotEqualTo(cipher);
    }

    @Test
    void encryptIdGivesOneAesBlock() throws Exception {
        // Even the one-character input "x" decodes to 16 bytes, so short ids fill a single block.
        assertThat(Base64.getDecoder().decode(body("/encryptId/x"))).hasSize(16);
    }

    @Test
    void verifyFilesAndCertificateId() throws Exception {
        // For an MP_verify_ file the part of the name between the prefix and ".txt" becomes the
        // body, here "abc".
        mockMvc.perform(get("/MP_verify_abc.txt")).andExpect(content().string("abc"));
        // Any other .txt name gets one fixed body.
        mockMvc.perform(get("/other.txt")).andExpect(content().string("VERIFY_TXT_PLACEHOLDER"));
        mockMvc.perform(get("/getCertificateId")).andExpect(content().string("LocalCert01"));
    }
}
