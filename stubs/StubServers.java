/*
 * 替身服务入口（stand-in, not the real services）：在本机代替程序访问不到的外部服务器，供本地运行与手工试用。
 * - HTTPS（默认 443）：按请求的 Host 分发，api.weixin.qq.com 由 WeChatApi、api.mch.weixin.qq.com 由 WeChatPay、
 *   ssl.tencentcloudapi.com 由 TencentSsl 应答；
 * - HTTP（application.yml 中 system.serverUrl、system.smsServerUrl 的端口）：BusinessServer，代替管理易业务服务器与生成小程序链接的服务器。
 * 状态都在内存中；由 stubs/start 编译并启动。
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.yaml.snakeyaml.Yaml;

/**
 * Answers, on this machine, the requests the program would otherwise send to outside HTTPS and
 * HTTP services. All HTTPS host names share one listener and are told apart by the Host header,
 * with any port suffix removed. The business servers get one plain HTTP listener per distinct port
 * taken from the settings file, so two URLs on the same port share a listener.
 */
public class StubServers {

    static final ObjectMapper JSON = new ObjectMapper();

    /** 参数：ssl-settings 程序的application.yml；或：证书库(PKCS12) 密码 HTTPS端口 数据目录 程序的application.yml [商户号 APIv3密钥 商户公钥PEM 平台证书库(同一密码) [签发的证书目录]] */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("ssl-settings")) {
            // 供 stubs/start 读取：证书域名|证书库路径|证书库密码
            @SuppressWarnings("unchecked")
            Map<String, Object> ssl = (Map<String, Object>) settings(Path.of(args[1])).get("server").get("ssl");
            @SuppressWarnings("unchecked")
            Map<String, Object> domain = (Map<String, Object>) ssl.get("domain");
            System.out.println(domain.get("name") + "|" + ssl.getOrDefault("key-store", "") + "|" + ssl.getOrDefault("key-store-password", ""));
            return;
        }
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Path data = Path.of(args[3]);
        Map<String, Map<String, Object>> settings = settings(Path.of(args[4]));
        Map<String, Object> wx = settings.get("wx");
        Map<String, HttpHandler> hosts = new LinkedHashMap<>();
        hosts.put("api.weixin.qq.com", new WeChatApi(data, String.valueOf(wx.get("appId")), String.valueOf(wx.get("secret"))));
        if (args.length > 8) {
            hosts.put("api.mch.weixin.qq.com", new WeChatPay(args[5], args[6], Path.of(args[7]), Path.of(args[8]), password));
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> domain = (Map<String, Object>) ((Map<String, Object>) settings.get("server").get("ssl")).get("domain");
        hosts.put("ssl.tencentcloudapi.com", new TencentSsl(domain, Path.of(args.length > 9 ? args[9] : "target/stubs/issued")));

        // Unlike the public services, which are reached over the network under their own
        // certificates, this listener binds to loopback only. It presents the certificate from the
        // PKCS12 store named on the command line.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            HttpHandler handler = host == null ? null : hosts.get(host.replaceAll(":\\d+$", ""));
            if (handler == null) {
                send(exchange, 404, Map.of("error", "unknown host " + host));
            } else {
                handler.handle(exchange);
            }
        });

        // 业务服务器与生成链接的服务器：application.yml 中 system.serverUrl、system.smsServerUrl 的端口
        BusinessServer business = new BusinessServer(data);
        Set<Integer> ports = new TreeSet<>();
        for (String key : new String[]{"serverUrl", "smsServerUrl"}) {
            ports.add(URI.create(String.valueOf(settings.get("system").get(key)).replace("%s", "")).getPort());
        }
        for (int port : ports) {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/", business);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }
        https.start();
        System.out.println("stand-ins ready: https " + args[2] + " " + hosts.keySet() + ", http " + ports);
    }

    /** 程序的 application.yml：WeChatApi 只接受其中 wx 的 appId 与 secret */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> settings(Path applicationYml) throws IOException {
        try (InputStream in = Files.newInputStream(applicationYml)) {
            return new Yaml().load(in);
        }
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** 解析 a=1&b=2 形式的查询串或表单 */
    static Map<String, String> params(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            map.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static Map<String, String> query(HttpExchange exchange) {
        return params(exchange.getRequestURI().getRawQuery());
    }

    /**
     * 按原样大小写写入应答头：JDK 的 Headers 会把名称改成 "Wechatpay-timestamp"，而微信支付 SDK 按 "Wechatpay-Timestamp" 区分大小写读取。
     * 需要 --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED。
     */
    @SuppressWarnings("unchecked")
    static void exactHeader(HttpExchange exchange, String name, String value) {
        try {
            Field field = Headers.class.getDeclaredField("map");
            field.setAccessible(true);
            ((Map<String, List<String>>) field.get(exchange.getResponseHeaders())).put(name, List.of(value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : JSON.writeValueAsBytes(answer);
        if (!(answer instanceof byte[])) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
