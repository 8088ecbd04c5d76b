/*
 * Drives the admin configuration API end to end through MockMvc. Each test first signs its session
 * in with two steps: a login call with the header token registers a numeric code, and loginVerify
 * with that code as pass accepts the session. The tests then check saving config with a backup,
 * certificate uploads and checks, and cloud credential and WeChat checks against mocked outer
 * services. They also cover payment setup with a mocked SDK builder, and page and SSL file
 * handling. Files changed on disk are put back in finally blocks.
 */
package com.yk.weixinmp.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.ssl.v20191205.SslClient;
import com.tencentcloudapi.ssl.v20191205.models.DescribeCertificateDetailResponse;
import com.wechat.pay.java.core.RSAAutoCertificateConfig;
import com.yk.weixinmp.WebTestBase;
import com.yk.weixinmp.bean.TemplateMessageProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class ConfigControllerTest extends WebTestBase {

    /**
     * Sent as the token header on login calls; any other value is refused.
     */
    static final String LOGIN_TOKEN = "<LOGIN_TOKEN>";

    /**
     * Injected so a test can reset it and then inspect the template ids the WeChat check writes
     * into it.
     */
    @Autowired
    TemplateMessageProperties templates;

    /**
     * JUnit creates a new instance per test, so each test signs in with a fresh session.
     */
    MockHttpSession admin = new MockHttpSession();

    @BeforeEach
    void signIn() throws Exception {
        // random=4321 registers the code; this call's result is not checked.
        mockMvc.perform(get("/api/config/login?random=4321&type=login").header("token", LOGIN_TOKEN).session(admin));
        // Passing the same code as pass completes sign-in; code 200 means the session is accepted.
        mockMvc.perform(get("/api/config/loginVerify?pass=4321").session(admin)).andExpect(jsonPath("$.code").value(200));
    }

    /**
     * Posts body as JSON under the admin session.
     */
    ResultActions postJson(String url, String body) throws Exception {
        return mockMvc.perform(post(url).session(admin).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * The body is sent as explicit UTF-8 bytes, so Chinese text does not depend on a default
     * charset.
     */
    MockHttpServletRequestBuilder text(String url, String body) {
        return post(url).session(admin).contentType(MediaType.TEXT_PLAIN).content(body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void adminSignInGuardsTheConfigApi() throws Exception {
        // Without a signed-in session the config read answers 401.
        mockMvc.perform(get("/api/config/getConfig")).andExpect(status().isUnauthorized());
        // A wrong token header is refused with the illegal-request text.
        mockMvc.perform(get("/api/config/login?random=1234&type=login").header("token", "wrong"))
                .andExpect(jsonPath("$.data").value("非法请求"));
        MockHttpSession session = new MockHttpSession();
        // This login carries no session, yet the verify below on another session succeeds with
        // 1234, so codes are not tied to the requesting session.
        mockMvc.perform(get("/api/config/login?random=1234&type=login").header("token", LOGIN_TOKEN)).andExpect(jsonPath("$.code").value(200));
        // A wrong code gets the scan prompt and does not use up 1234, which still works on the
        // next line.
        mockMvc.perform(get("/api/config/loginVerify?pass=9999").session(session)).andExpect(jsonPath("$.data").value("请扫描登录"));
        mockMvc.perform(get("/api/config/loginVerify?pass=1234").session(session)).andExpect(jsonPath("$.code").value(200));
        // The verified session can read config, whose appId matches the loaded properties.
        mockMvc.perform(get("/api/config/getConfig").session(session)).andExpect(jsonPath("$.wx.appId").value(wxMpProperties.getAppId()));
        // 登录码只能用一次
        mockMvc.perform(get("/api/config/loginVerify?pass=1234")).andExpect(jsonPath("$.data").value("请扫描登录"));
    }

    @Test
    void saveConfigNeedsItsOwnCodeAndBacksUpFirst() throws Exception {
        // Works on application.yml in the working directory and keeps its bytes for restoring.
        Path yml = Path.of("application.yml");
        byte[] original = Files.readAllBytes(yml);
        // yyyyMMddHH gives a ten-digit hour stamp, so saves within one hour share one backup name.
        Path backup = Path.of("log", "application" + new SimpleDateFormat("yyyyMMddHH").format(new Date()) + ".yml");
        // Remembered so the finally block deletes the backup only if this test created it.
        boolean hadBackup = Files.exists(backup);
        Files.createDirectories(backup.getParent());
        try {
            // A code registered with type=saveConfig is separate from the sign-in code.
            mockMvc.perform(get("/api/config/login?random=5678&type=saveConfig").header("token", LOGIN_TOKEN).session(admin));
            // A wrong pass is refused and the file stays byte-for-byte the same.
            postJson("/api/config/saveConfig?pass=0000", "{\"a\":1}").andExpect(jsonPath("$.data").value("扫描认证失败、请点击重新扫描二维码"));
            assertThat(Files.readAllBytes(yml)).isEqualTo(original);
            // The whole file is replaced: the JSON {"system":{"keyword":true}} comes out as two
            // lines of YAML.
            postJson("/api/config/saveConfig?pass=5678", "{\"system\":{\"keyword\":true}}").andExpect(jsonPath("$.data").value("保存成功"));
            assertThat(Files.readString(yml)).isEqualTo("system:\n  keyword: true\n");
            // The backup holds the file as it was before this save.
            assertThat(Files.readAllBytes(backup)).isEqualTo(original);
        } finally {
            // The original contents go back even when an assertion failed.
            Files.write(yml, original);
            if (!hadBackup) {
                Files.deleteIfExists(backup);
            }
        }
    }

    @Test
    void uploadedCertificatesAreChecked() throws Exception {
        Path dir = Files.createTempDirectory("pfx");
        // Both keystores are for localhost with one password. This one is valid for 30 days from
        // now.
        keystore(dir.resolve("good.pfx"), "localhost", "pw123456", "-validity", "30");
        // Started 10 days ago with 5 days' validity, so it expired 5 days ago.
        keystore(dir.resolve("old.pfx"), "localhost", "pw123456", "-startdate", "-10d", "-validity", "5");
        try {
            for (String name : new String[]{"good", "old"}) {
                // Each upload echoes its file name in the success message, and the cleanup shows
                // uploads land in conf under that name.
                mockMvc.perform(multipart("/api/config/upload").file(new MockMultipartFile("file", "test-" + name + ".pfx", null,
                        Files.readAllBytes(dir.resolve(name + ".pfx")))).session(admin))
                        .andExpect(jsonPath("$.data").value("文件上传成功：test-" + name + ".pfx"));
            }
            // A zero-byte file is rejected with the empty-file message.
            mockMvc.perform(multipart("/api/config/upload").file(new MockMultipartFile("file", "e.pfx", null, new byte[0])).session(admin))
                    .andExpect(jsonPath("$.data").value("文件为空，请选择一个文件上传。"));
            // The certificate is looked up by the uploaded name without .pfx; a valid one reports
            // its validity period.
            postJson("/api/config/checkedSsl", "{\"name\":\"test-good\",\"keyStorePassword\":\"pw123456\"}")
                    .andExpect(jsonPath("$.data", startsWith("验证通过，域名证书有效期为")));
            // A wrong password is reported as an invalid certificate, with the cause appended.
            postJson("/api/config/checkedSsl", "{\"name\":\"test-good\",\"keyStorePassword\":\"wrong\"}")
                    .andExpect(jsonPath("$.data", startsWith("证书无效:")));
            // A keystore that opens but holds an expired certificate gets the expired message.
            postJson("/api/config/checkedSsl", "{\"name\":\"test-old\",\"keyStorePassword\":\"pw123456\"}")
                    .andExpect(jsonPath("$.data", startsWith("域名证书过期：")));
        } finally {
            // Uploaded files are removed from conf whatever the outcome.
            Files.deleteIfExists(Path.of("conf", "test-good.pfx"));
            Files.deleteIfExists(Path.of("conf", "test-old.pfx"));
        }
    }

    @Test
    void credentialIsCheckedAgainstTheCertificate() throws Exception {
        // The same body is reused for three calls; only the mocked clients' behaviour differs.
        String body = "{\"name\":\"localhost\",\"secretId\":\"AKID1\",\"secretKey\":\"K1\",\"certificateId\":\"C1\"}";
        // Every SslClient built inside the block is a mock. context.getCount() numbers them from
        // 1, so the first reports localhost, the second other.com and the third throws.
        try (MockedConstruction<SslClient> clients = mockConstruction(SslClient.class, (client, context) -> {
            DescribeCertificateDetailResponse response = new DescribeCertificateDetailResponse();
            response.setDomain(context.getCount() == 2 ? "other.com" : "localhost");
            response.setCertEndTime("2027-01-01 12:00:00");
            if (context.getCount() == 3) {
                when(client.DescribeCertificateDetail(any())).thenThrow(new TencentCloudSDKException("The SecretId is not found"));
            } else {
                when(client.DescribeCertificateDetail(any())).thenReturn(response);
            }
        })) {
            // First client: the domain matches, so data is the certificate end time.
            postJson("/api/config/checkedCredential", body).andExpect(jsonPath("$.data").value("2027-01-01 12:00:00"));
            // Second client: the mismatched domain is reported along with the domain found.
            postJson("/api/config/checkedCredential", body).andExpect(jsonPath("$.data").value("域名不一致；other.com"));
            // Third client: the SDK exception text is appended to the credential-error message.
            postJson("/api/config/checkedCredential", body).andExpect(jsonPath("$.data").value("SecretId或者SecretKey有误；The SecretId is not found"));
            // A blank name fails validation before any client is built, which the count of three
            // confirms.
            postJson("/api/config/checkedCredential", "{\"name\":\"\",\"secretId\":\"a\",\"secretKey\":\"b\",\"certificateId\":\"c\"}")
                    .andExpect(jsonPath("$.data").value("域名不能为空"));
            assertThat(clients.constructed()).hasSize(3);
        }
    }

    @Test
    void weChatSettingsAreCheckedAndTaken() throws Exception {
        // Kept so the finally block can put the shared settings back after the check replaces
        // them.
        String appId = wxMpProperties.getAppId();
        String secret = wxMpProperties.getSecret();
        String token = wxMpProperties.getToken();
        // Resets templates to the values of a freshly created instance, so the ids asserted below
        // must come from the check.
        BeanUtils.copyProperties(new TemplateMessageProperties(), templates);
        // wxbad/s1 gets an errcode reply, and wxnew/s2 gets token T9, which the template calls
        // below must carry.
        server.expect(requestTo(tokenUrl("wxbad", "s1"))).andRespond(json("{\"errcode\":40013,\"errmsg\":\"invalid appid\"}"));
        server.expect(requestTo(tokenUrl("wxnew", "s2"))).andRespond(json("{\"access_token\":\"T9\",\"expires_in\":7200}"));
        // Two existing templates are listed, and the assertions below show them ending up as
        // bindId and busiInfoSign.
        server.expect(requestTo("https://api.weixin.qq.com/cgi-bin/template/get_all_private_template?access_token=T9"))
                .andRespond(json("{\"template_list\":[{\"template_id\":\"B1\",\"title\":\"用户注册成功通知\"},"
                        + "{\"template_id\":\"S1\",\"title\":\"订单签收提醒\",\"content\":\"订单号:{{a.DATA}}\\n业务员:{{b.DATA}}\\n签收时间:{{c.DATA}}\\n\"}]}"));
        // Exactly seven add-template calls are expected, each answered with ADDED; verify() fails
        // on more or fewer.
        server.expect(org.springframework.test.web.client.ExpectedCount.times(7),
                requestTo("https://api.weixin.qq.com/cgi-bin/template/api_add_template?access_token=T9"))
                .andRespond(json("{\"errcode\":0,\"template_id\":\"ADDED\"}"));
        try {
            // The errcode becomes the code, a Chinese explanation and WeChat's errmsg, joined as
            // shown.
            postJson("/api/config/checkedWx", "{\"appId\":\"wxbad\",\"secret\":\"s1\",\"token\":\"t1\"}")
                    .andExpect(jsonPath("$.data").value("40013:不合法的 AppID ，请开发者检查 AppID 的正确性，避免异常字符，注意大小写,invalid appid"));
            // A good appId and secret store the new token and settings into the shared properties.
            postJson("/api/config/checkedWx", "{\"appId\":\"wxnew\",\"secret\":\"s2\",\"token\":\"t2\",\"aesKey\":\"k2\"}")
                    .andExpect(jsonPath("$.data").value("公众号连接配置成功"));
            assertThat(wxMpProperties.getAccessToken()).isEqualTo("T9");
            assertThat(wxMpProperties.getAppId()).isEqualTo("wxnew");
            assertThat(wxMpProperties.getToken()).isEqualTo("t2");
            assertThat(templates.getBindId()).isEqualTo("B1");
            assertThat(templates.getBusiInfoSign()).isEqualTo("S1");
            assertThat(templates.getSetuId()).isEqualTo("ADDED");
            // A blank appId fails validation, and no WeChat call is expected for it.
            postJson("/api/config/checkedWx", "{\"appId\":\"\",\"secret\":\"s\",\"token\":\"t\"}").andExpect(jsonPath("$.data").value("appId不能为空"));
        } finally {
            // Restores the shared bean, because the test context and its properties outlive this
            // test.
            wxMpProperties.setAppId(appId);
            wxMpProperties.setSecret(secret);
            wxMpProperties.setToken(token);
        }
    }

    @Test
    void payConfigIsTriedWithTheSdk() throws Exception {
        // pemPath names a file that does not exist, so the unmocked SDK fails with
        // FileNotFoundException.
        String body = "{\"mchId\":\"1900000109\",\"mchSerialNo\":\"S1\",\"pemPath\":\"./conf/none.pem\",\"apiV3key\":\"0123456789abcdef0123456789abcdef\"}";
        postJson("/api/config/checkedWxPay", body).andExpect(jsonPath("$.data", startsWith("配置支付失败,请检查V3密钥是否正确java.io.FileNotFoundException")));
        // With RETURNS_SELF each chained builder call returns the mock itself, so nothing reads
        // the key file and the check reports success.
        try (MockedConstruction<RSAAutoCertificateConfig.Builder> builders =
                     mockConstruction(RSAAutoCertificateConfig.Builder.class, withSettings().defaultAnswer(RETURNS_SELF))) {
            postJson("/api/config/checkedWxPay", body).andExpect(jsonPath("$.data").value("配置支付成功"));
            // Exactly one builder is created for the check.
            assertThat(builders.constructed()).hasSize(1);
        }
    }

    @Test
    void pagesTitleSuccessfulPageAndSslSettings() throws Exception {
        // The same business URL is expected twice, once for each url form below.
        server.expect(org.springframework.test.web.client.ExpectedCount.times(2), requestTo("http://127.0.0.1:8090/wx/ClieUserInfo.ihtm?open_id=1123456"))
                .andRespond(json("{\"stat\":\"OK\",\"data\":{\"userName\":\"星辰\"}}"));
        // The url parameter chooses the server called; the reply is wrapped, so userName sits
        // under data.data.
        mockMvc.perform(get("/api/config/getClieUserInfo?url=http://127.0.0.1:8090/").session(admin))
                .andExpect(jsonPath("$.data.data.userName").value("星辰"));
        // 地址里的页面路由不改变请求的接口
        mockMvc.perform(get("/api/config/getClieUserInfo").param("url", "http://127.0.0.1:8090/#/login").session(admin))
                .andExpect(jsonPath("$.data.data.userName").value("星辰"));

        // title.js under static is rewritten by saveTitle; its bytes are kept for restoring.
        Path title = Path.of("static", "title.js");
        byte[] original = Files.readAllBytes(title);
        Path successful = Path.of("static", "successful.html");
        Path pfx = Path.of("conf", "localhost.pfx");
        // Recorded so the pfx written below is deleted only if this test created it.
        boolean hadPfx = Files.exists(pfx);
        Path copy = Files.createTempDirectory("ssl");
        try {
            mockMvc.perform(get("/api/config/readTitle").session(admin)).andExpect(jsonPath("$.data").value(new String(original, StandardCharsets.UTF_8)));
            mockMvc.perform(text("/api/config/saveTitle", "let title = \"星辰\";")).andExpect(jsonPath("$.code").value(200));
            // readTitle returns the saved line followed by a newline, while the served file holds
            // exactly the bytes sent.
            mockMvc.perform(get("/api/config/readTitle").session(admin)).andExpect(jsonPath("$.data").value("let title = \"星辰\";\n"));
            mockMvc.perform(get("/static/title.js")).andExpect(content().bytes("let title = \"星辰\";".getBytes(StandardCharsets.UTF_8)));

            // successful.html is absent at first, so the read reports a missing file.
            mockMvc.perform(get("/api/config/readSuccessful").session(admin)).andExpect(jsonPath("$.data").value("文件不存在，请拷贝文件"));
            mockMvc.perform(text("/api/config/saveSuccessful", "<h1>注册成功</h1>")).andExpect(jsonPath("$.code").value(200));
            // As with the title, the read adds a newline after the saved line.
            mockMvc.perform(get("/api/config/readSuccessful").session(admin)).andExpect(jsonPath("$.data").value("<h1>注册成功</h1>\n"));

            // A three-byte pfx is written only when none exists, so the copy below has a source
            // file.
            if (!hadPfx) {
                Files.createDirectories(pfx.getParent());
                Files.write(pfx, new byte[]{1, 2, 3});
            }
            Files.createDirectories(copy.resolve("conf"));
            // dir names a target folder; the call copies conf/localhost.pfx into it and returns
            // the SSL settings.
            mockMvc.perform(get("/api/config/getSslConfig").param("dir", copy.toString()))
                    .andExpect(jsonPath("$.domain.name").value("localhost"))
                    .andExpect(jsonPath("$.domain.certificateId").value("LocalCert01"));
            // The copy matches the source byte for byte.
            assertThat(Files.readAllBytes(copy.resolve("conf/localhost.pfx"))).isEqualTo(Files.readAllBytes(pfx));
            mockMvc.perform(get("/api/config/getSslConfig").param("dir", copy.toString()).with(r -> {
                r.setRemoteAddr("10.0.0.9");
                return r;
            })).andExpect(content().string(""));
        } finally {
            Files.write(title, original);
            // successful.html did not exist before, so it is deleted rather than restored.
            Files.deleteIfExists(successful);
            if (!hadPfx) {
                Files.deleteIfExists(pfx);
            }
        }
    }
}
