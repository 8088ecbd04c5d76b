/*
 * Serves the admin configuration API under /api/config. It reads and rewrites ./application.yml
 * (keeping a backup), checks SSL certificates both locally and against Tencent Cloud, and checks
 * WeChat official-account and pay settings. It also accepts certificate uploads, edits static
 * title.js and successful.html, and can restart the Spring context. The login and saveConfig steps
 * share state in servlet-context attributes: /login stores a 4-character code under the attribute
 * named by its type argument. loginVerify then consumes the "login" code, and saveConfig consumes
 * the "saveConfig" code. For each type, /login must therefore be called before its consumer, and
 * each code works once.
 */
package com.yk.weixinmp.controller;

import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.ssl.v20191205.SslClient;
import com.tencentcloudapi.ssl.v20191205.models.DescribeCertificateDetailRequest;
import com.tencentcloudapi.ssl.v20191205.models.DescribeCertificateDetailResponse;
import com.wechat.pay.java.core.RSAAutoCertificateConfig;
import com.wechat.pay.java.core.exception.ServiceException;
import com.wechat.pay.java.core.exception.ValidationException;
import com.yk.weixinmp.WeixinMpApplication;
import com.yk.weixinmp.bean.AccessToken;
import com.yk.weixinmp.bean.TemplateMessageProperties;
import com.yk.weixinmp.bean.WeChatErrorCode;
import com.yk.weixinmp.bean.WxMpProperties;
import com.yk.weixinmp.bean.config.Domain;
import com.yk.weixinmp.bean.config.Ssl;
import com.yk.weixinmp.bean.config.Wx;
import com.yk.weixinmp.result.Result;
import com.yk.weixinmp.service.TemplateMessageService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriComponentsBuilder;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@RestController
@RequestMapping("/api/config")
@CrossOrigin
public class ConfigController {
    private static final Logger log = LoggerFactory.getLogger(ConfigController.class);
    /**
     * Relative to the working directory; getConfig reads this file, saveConfig overwrites it, and
     * backupConfigFile copies it.
     */
    private final String fileName = "./application.yml";
    @Resource
    TemplateMessageProperties  templateMessageProperties;

    /**
     * Used by restart to close the running context.
     */
    @Resource
    private ConfigurableApplicationContext context;

    @Resource
    private RestTemplate restTemplate;

    /**
     * The SSL settings bean; getSslConfig returns it and takes the domain name from it.
     */
    @Resource
    private Ssl ssl;
    @Resource
    private WxMpProperties wxMpProperties;
    @Resource
    private TemplateMessageService templateMessageService;

    @GetMapping("/getSslConfig")
    public Ssl getSslConfig(HttpServletRequest request, String dir){
        String remoteAddr = request.getRemoteAddr();
        log.info("访问ip：{}", remoteAddr);
        // 只允许本机ip访问
        if (remoteAddr.equals("127.0.0.1")) {
            String path = "/conf/"+ ssl.getDomain().getName() + ".pfx";
			log.info("getSslConfig：{}",  path);
            String currentPath = System.getProperty("user.dir");
            try {
                dir = URLDecoder.decode(dir, "utf-8");
                Files.copy(Paths.get(currentPath + path), Paths.get(dir + path), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
                // Any copy failure becomes an unchecked exception, so the caller gets an error
                // response instead of the Ssl object.
                throw new RuntimeException(e);
            }
            return ssl;
        }
        return null;
    }

    @GetMapping("/getConfig")
    public Object getConfig() throws IOException {

        Yaml yaml = new Yaml();
        try (InputStream in = Files.newInputStream(Path.of(fileName))) {
            // SnakeYAML returns nested Maps and Lists; a missing file throws NoSuchFileException
            // out of the handler.
            return yaml.load(in);
        }

    }

    @PostMapping("/saveConfig")
    public Result saveConfig(@RequestBody Map<String, Object> config, HttpServletRequest request,  String  pass) throws IOException {
        // The expected code is the one /login stored under type "saveConfig". It must be non-null,
        // equal pass, and be exactly 4 characters long.
        String random = (String) request.getServletContext().getAttribute("saveConfig");
        if (random != null && random.equals(pass) && pass.length() == 4){
            // The code is removed before the backup and write, so it is consumed even if either of
            // those steps then throws.
            request.getServletContext().removeAttribute("saveConfig");
            // 在覆盖之前备份原来的文件
            backupConfigFile();
            DumperOptions options = new DumperOptions();
            // Block style writes nested maps as indented keys instead of inline braces. Only the
            // submitted map is dumped, so the file ends up holding exactly the request body's
            // structure.
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setPrettyFlow(true);

            Yaml yaml = new Yaml(options);
            // FileWriter truncates the existing file and uses the default charset.
            try (FileWriter writer = new FileWriter(fileName)) {
                yaml.dump(config, writer);
            }
            return Result.ok("保存成功");
        }
        return Result.fail("扫描认证失败、请点击重新扫描二维码");

    }

    // 方法：备份YAML配置文件
    private void backupConfigFile() throws IOException {

        // With hour precision, two saves in the same hour share a backup name and the second
        // overwrites the first. The ./log directory must exist, or the copy throws.
        String timestamp = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        String backupFileName = "./log/application" + timestamp + ".yml";

        Files.copy(Paths.get(fileName), Paths.get(backupFileName), StandardCopyOption.REPLACE_EXISTING);
    }

    @PostMapping("/restart")
    public void restart() {
        // The restart runs on a separate non-daemon thread. The one-second pause lets this
        // request's response go out before the context closes. exit closes the context with exit
        // code 0, and run then starts a fresh context with no arguments.
        Thread restartThread = new Thread(() -> {
            try {
                Thread.sleep(1000); // 等待1秒钟以确保响应发送

                // 关闭当前应用上下文
                SpringApplication.exit(context, () -> 0);
                // 重新启动应用程序
                SpringApplication.run(WeixinMpApplication.class);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and in that case no restart happens.
                Thread.currentThread().interrupt();
            }
        });

        restartThread.setDaemon(false);
        restartThread.start();
    }


    @PostMapping("/checkedSsl")
    public Result checkedSsl(@RequestBody Map<String, String> map){
        try{
            // The same location that handleFileUpload writes to and getSslConfig reads from; for
            // example, name "a.com" resolves to <user.dir>/conf/a.com.pfx.
            String path = System.getProperty("user.dir") + "/conf/"+ map.get("name") + ".pfx";
            // 加载证书文件
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(path)) {
                // A missing password key causes a NullPointerException, and a wrong password an
                // IOException. Both fall into the general catch and are reported as an invalid
                // certificate.
                keystore.load(in, map.get("keyStorePassword").toCharArray());
            }
            // 可通过别名直接获取该证书
            final String alias = keystore.aliases().nextElement();
            final X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
            Date notAfter = cert.getNotAfter();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Only the expiry is compared with the current time; the start of validity is not
            // checked.
            if (notAfter.after(new Date())){
                return Result.ok("验证通过，域名证书有效期为" + sdf.format(notAfter));
            } else {
                return Result.fail("域名证书过期：" + sdf.format(notAfter));
            }
        }catch (Exception e){
            return Result.fail("证书无效:" + e.getMessage());
        }

    }

    @PostMapping("/checkedCredential")
    public Result checkedCredential(@RequestBody @Validated  Domain domain) {
        try{
            // The client is built from the submitted credentials rather than the SslClient bean,
            // so this check works even when server.ssl.domain.enabled is off.
            Credential cred = new Credential(domain.getSecretId(), domain.getSecretKey());
            HttpProfile httpProfile = new HttpProfile();
            httpProfile.setEndpoint("ssl.tencentcloudapi.com");
            ClientProfile clientProfile = new ClientProfile();
            clientProfile.setHttpProfile(httpProfile);
            SslClient client = new SslClient(cred, "", clientProfile);
            DescribeCertificateDetailRequest req = new DescribeCertificateDetailRequest();
            req.setCertificateId(domain.getCertificateId());
            DescribeCertificateDetailResponse resp = client.DescribeCertificateDetail(req);
            // 判断返回证书的域名是否与填写的一致，否则提示
            if (!resp.getDomain().equals(domain.getName())){
                return Result.fail("域名不一致；" + resp.getDomain());
            }
            return Result.ok(resp.getCertEndTime());
        } catch (TencentCloudSDKException e) {
            // SDK messages containing "The" are reported as a wrong SecretId or SecretKey; other
            // SDK errors are passed through unchanged.
            if (e.getMessage().contains("The")) {
                return Result.fail("SecretId或者SecretKey有误；" + e.getMessage());
            }
            return Result.fail(e.getMessage());
        } catch (Exception e){
            e.printStackTrace();
            return Result.fail(e.getMessage());
        }
    }

    /**
     * 上传证书
     * @param file
     * @return
     */
    @PostMapping("/upload")
    public Result handleFileUpload(@RequestParam("file") MultipartFile file) {
        if (file.isEmpty()) {
            return Result.fail( "文件为空，请选择一个文件上传。");
        }
        try {
            // 文件存储路径
            String fileName = file.getOriginalFilename();
            String uploadDir = System.getProperty("user.dir") + "/conf/";
            // 只取文件名，防止路径穿越
            Path path = Paths.get(uploadDir).resolve(Paths.get(fileName).getFileName().toString());

            // 将文件保存到服务器
            Files.copy(file.getInputStream(), path, StandardCopyOption.REPLACE_EXISTING);

            return Result.ok("文件上传成功：" + fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.fail("文件上传失败：" + e.getMessage());
        }
    }

    /**
     * 验证公众号配置
     * @param wx
     * @return
     */
    @PostMapping("/checkedWx")
    public Result checkedWx(@RequestBody @Validated Wx wx){

        //https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=APPID&secret=APPSECRET
        AccessToken accessToken = restTemplate.getForObject(String.format("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s",
                wx.getAppId(), wx.getSecret()), AccessToken.class);

        // WeChat returns a non-zero errcode on failure; WeChatErrorCode.fromCode turns the code
        // and message into the failure text.
        if (accessToken.getErrcode() != 0){
            return Result.fail(WeChatErrorCode.fromCode(accessToken.getErrcode(), accessToken.getErrmsg()));
        }
        //更新配置信息
        wxMpProperties.setAccessToken(accessToken.getAccessToken());
        wxMpProperties.setAppId(wx.getAppId());
        wxMpProperties.setSecret(wx.getSecret());
        wxMpProperties.setToken(wx.getToken());
        wxMpProperties.setAesKey(wx.getAesKey());

        // The template list is fetched only when no bind id is known. The second check reads
        // bindId again after ListTemplate has run, so a lookup that leaves it null ends in the
        // failure message.
        if (templateMessageProperties.getBindId() == null){
            log.info("获取模版id");
            templateMessageService.ListTemplate(accessToken.getAccessToken());
        }
        if (templateMessageProperties.getBindId() == null){
            return Result.fail("获取模板失败、请检查公众号服务类目是否为：商业服务>软件/建站/技术开发; 商家自营> 家装/五金/建材");
        }
        return Result.ok("公众号连接配置成功");
    }

    /**
     * 承接接口请求
     * @param url
     * @return
     */
    @GetMapping("/getClieUserInfo")
    public Result ClieUserInfo(String url){
        // 只取地址中的协议、主机、端口与路径，接口与参数固定
        return  Result.ok(restTemplate.getForObject(UriComponentsBuilder.fromHttpUrl(url).replaceQuery("open_id=1123456").fragment(null)
                .pathSegment("wx", "ClieUserInfo.ihtm").build().toUri(), Object.class));
    }

    /**
     * 登录页动态更新token
     * @param request
     * @return
     */
    @GetMapping("/login")
    public Result login(String random, String type, HttpServletRequest request){
        String token = request.getHeader("token");
        // The header must match the fixed token, and random must be exactly 4 characters. The code
        // is then stored under the context attribute named by type, for example "login" or
        // "saveConfig". Context attributes are shared by all sessions, so each type holds one
        // pending code, and a new call replaces the previous one.
        if ("<LOGIN_TOKEN>".equals(token) && random.length() == 4){
            request.getServletContext().setAttribute(type, random);
            return Result.ok();
        } else {
            return Result.fail("非法请求");
        }
    }

    /**
     * 验证登录码
     * @param pass
     * @param request
     * @return
     */
    @GetMapping("/loginVerify")
    public Result loginVerify(String pass, HttpServletRequest request){
        String random = (String) request.getServletContext().getAttribute("login");
        // The check is against the code stored by login with type "login".
        if (random != null && random.equals(pass) && pass.length() == 4){
            // On success the code is kept in this session under "pass", and the context attribute
            // is removed so the code cannot be verified again.
            request.getSession().setAttribute("pass", pass);
            request.getServletContext().removeAttribute("login");
            return Result.ok();
        } else {
            return Result.fail("请扫描登录");
        }
    }

    /**
     * 测试微信配置
     * @param properties
     * @return
     */
    @PostMapping("/checkedWxPay")
    public Result checkedWxPay(@RequestBody @Validated WxMpProperties properties){
        // Building the config is itself the test, and the object it produces is discarded.
        // ServiceException and ValidationException are caught before the general Exception so that
        // each gets its own message.
        try {
            // 初始化商户信息
            new RSAAutoCertificateConfig.Builder()
                    .merchantId(properties.getMchId())
                    .privateKeyFromPath(properties.getPemPath())
                    .merchantSerialNumber(properties.getMchSerialNo())
                    .apiV3Key(properties.getApiV3key())
                    .build();
            // 验证成功
            return Result.ok("配置支付成功");
        } catch (ServiceException e) {
            return Result.fail(e.getErrorMessage());
        } catch (ValidationException e){
            return Result.fail("签名验证失败,请检查V3密钥是否正确" + e.getMessage());
        } catch (Exception e){
            return Result.fail("配置支付失败,请检查V3密钥是否正确" + e.getMessage());
        }
    }

    /**
     * Relative to the working directory, like application.yml; saveTitle overwrites this file and
     * readTitle reads it, or creates it if it is missing.
     */
    static String fileTitle = "./static/title.js";

    @PostMapping("/saveTitle")
    public Result saveTitle(@RequestBody String content){
        // The whole file is replaced with the raw request body, written as UTF-8.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileTitle, StandardCharsets.UTF_8))){
            writer.write(content);
        }catch (IOException e){
            e.printStackTrace();
            return Result.fail();
        }
        return  Result.ok();
    }

    @GetMapping("/readTitle")
    public Result readTitle() {
        StringBuffer str = new StringBuffer();
        File file = new File(fileTitle);
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(fileTitle, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line is re-joined with "\n", so CRLF line endings come back as LF, and
                    // the text always ends with a newline.
                    str.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return Result.fail();
            }
        }else {
            try {
                // A missing file is created and filled with a default script that sets the page
                // title and a stored filing value, and the same text is returned. The ./static
                // directory must exist; an IOException here is rethrown unchecked instead of
                // returning Result.fail.
                file.createNewFile();
                str.append("let title = \"填写公司名\";\n" );
                str.append("document.title = title;\n" );
                str.append("sessionStorage.setItem(\"title\", title);\n" );
                str.append("localStorage.setItem(\"filings\", \"填写备案号\");\n" );
                Files.writeString(file.toPath(), str);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return Result.ok( str);
    }

    /**
     * Unlike the title file, this page is never created here: readSuccessful reports it as
     * missing, and saveSuccessful overwrites it.
     */
    private final String fileSuccessful = "./static/successful.html";

    @GetMapping("/readSuccessful")
    public Result readSuccessful() {
        StringBuffer str = new StringBuffer();
        File file = new File(fileSuccessful);
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(fileSuccessful, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    str.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return Result.fail();
            }
            return Result.ok( str);
        }
       // Reached only when the file does not exist; no default content is generated.
       return Result.fail("文件不存在，请拷贝文件");
    }

    @PostMapping("/saveSuccessful")
    public Result saveSuccessful(@RequestBody String content){
        // The whole page is replaced with the request body, written as UTF-8.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileSuccessful, StandardCharsets.UTF_8))){
            writer.write(content);
        }catch (IOException e){
            e.printStackTrace();
            return Result.fail();
        }
        return  Result.ok();
    }
}
