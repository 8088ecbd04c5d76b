/*
 * Checks that image paths are relayed from a business server, and only for sessions that hold an
 * openid. A loopback JDK HttpServer on a free port serves fixed bytes. The shared serverParam URL
 * is pointed at it for the test and restored in finally.
 */
package com.yk.weixinmp.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sun.net.httpserver.HttpServer;
import com.yk.weixinmp.WebTestBase;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

class ImageControllerTest extends WebTestBase {

    @Test
    void imagesComeFromTheBusinessServerForSignedInMembersOnly() throws Exception {
        // Starts with the JPEG start-of-image marker 0xFF 0xD8, and the test expects the response
        // to be typed image/jpeg.
        byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        // Port 0 lets the OS choose a free port, and a backlog of 0 means the system default.
        HttpServer business = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        business.createContext("/upload/a/x.jpg", exchange -> {
            // The content length is the exact array length, 5 bytes, so the relayed body can be
            // compared byte for byte.
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        business.start();
        // Saved because serverParam is a shared bean, and other tests in the same context would
        // otherwise see the changed URL.
        String serverUrl = serverParam.getServerUrl();
        serverParam.setServerUrl("http://localhost:" + business.getAddress().getPort() + "/wx/%s");
        try {
            MockHttpSession session = new MockHttpSession();
            // The session openid is what permits the request, and no request parameter is
            // involved.
            session.setAttribute("openid", "o1");
            mockMvc.perform(get("/upload/a/x.jpg").session(session))
                    .andExpect(status().isOk())
                    .andExpect(content().contentType(MediaType.IMAGE_JPEG))
                    .andExpect(content().bytes(image));
            // The same path without a session must answer 401.
            mockMvc.perform(get("/upload/a/x.jpg")).andExpect(status().isUnauthorized());
        } finally {
            serverParam.setServerUrl(serverUrl);
            // A delay of 0 stops the server at once.
            business.stop(0);
        }
    }
}
