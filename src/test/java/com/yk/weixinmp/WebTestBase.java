/*
 * Integration-test base. Before each test it cancels every scheduled task, resets the shared
 * access token to TOKEN and binds a fresh MockRestServiceServer to the application's RestTemplate.
 * After each test verify() fails the test if an expected outer call never happened. The helpers
 * build the exact WeChat and business-server URLs the code under test calls, create throwaway
 * PKCS12 keystores with keytool, and wrap JSON bodies as successful responses.
 */
package com.yk.weixinmp;

import com.yk.weixinmp.bean.ServerParam;
import com.yk.weixinmp.bean.WxMpProperties;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseCreator;
import org.springframework.test.web.client.response.MockRestResponseCreators;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

/**
 * 经由完整的 Spring 上下文测试：MockMvc 发请求，程序的 RestTemplate 绑定 MockRestServiceServer 代替外部服务器。
 * 定时任务在测试中停掉，不让它自行访问外部服务器；需要时由测试直接调用。
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class WebTestBase {

    /**
     * Written into WxMpProperties before each test, so URLs that carry access_token can be matched
     * against this fixed value.
     */
    protected static final String TOKEN = "ACCESS_TOKEN_T1";

    @Autowired
    protected MockMvc mockMvc;
    @Autowired
    protected RestTemplate restTemplate;
    @Autowired
    protected WxMpProperties wxMpProperties;
    @Autowired
    protected ServerParam serverParam;
    @Autowired
    ScheduledTaskHolder scheduledTaskHolder;

    protected MockRestServiceServer server;

    @BeforeEach
    void bindServer() {
        // Cancelling first keeps a scheduled task from firing mid-test and sending the mock server
        // a request it does not expect.
        scheduledTaskHolder.getScheduledTasks().forEach(ScheduledTask::cancel);
        // Overrides any token left by an earlier test or a startup refresh.
        wxMpProperties.setAccessToken(TOKEN);
        // Expectations may be met in any order, and a new server per test keeps expectations from
        // carrying over.
        server = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
    }

    @AfterEach
    void verifyServer() {
        // Fails the test when any expected request was not received.
        server.verify();
    }

    /** 公众号 access_token 接口地址 */
    protected static String tokenUrl(String appId, String secret) {
        // requestTo compares the whole URL string, so query parameter order and values must match
        // exactly.
        return String.format("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s", appId, secret);
    }

    /** 网页授权 code 换 openid 的接口地址（程序配置的 appId/secret） */
    protected String oauthUrl(String code) {
        // Reads the current properties, so a test that changed appId or secret gets the changed
        // URL.
        return String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                wxMpProperties.getAppId(), wxMpProperties.getSecret(), code);
    }

    /** 业务服务器接口地址 */
    protected String business(String name) {
        // serverUrl is used as a format pattern whose placeholder is filled by name.
        return String.format(serverParam.getServerUrl(), name);
    }

    /** 用 JDK 的 keytool 生成域名证书库（PKCS12） */
    protected static void keystore(Path file, String domain, String password, String... validity) throws Exception {
        // keytool is taken from the running JDK's home, so no PATH lookup is needed. Alias and CN
        // both equal the domain, and store and key share one password.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", domain, "-keyalg", "RSA", "-dname", "CN=" + domain, "-keystore", file.toString(),
                "-storetype", "PKCS12", "-storepass", password, "-keypass", password));
        // validity carries extra keytool options such as -validity or -startdate, appended after
        // the fixed ones.
        command.addAll(List.of(validity));
        // keytool refuses an alias already in the store, so any old file is removed first.
        Files.deleteIfExists(file);
        // inheritIO shows keytool's output in the test log; a nonzero exit code fails the test at
        // once.
        assertThat(new ProcessBuilder(command).inheritIO().start().waitFor()).isZero();
    }

    protected static ResponseCreator json(String body) {
        // Every reply built here is a success with JSON content type, even bodies that carry a
        // WeChat errcode.
        return MockRestResponseCreators.withSuccess(body, MediaType.APPLICATION_JSON);
    }
}
