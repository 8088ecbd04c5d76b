/*
 * 微信支付 APIv3 的替身（stand-in for api.mch.weixin.qq.com，计费服务，不是真实支付）：只实现 wechatpay-java 为程序的支付功能调用的接口。
 * 请求须带商户私钥的签名；每个应答用平台私钥签名；平台证书用 APIv3 密钥加密后下发。
 * 订单从不自行支付：只有测试者调用 POST /stub/pay/{out_trade_no} 才把订单记为 SUCCESS，并向订单的 notify_url 发送签名、加密的支付通知。
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers WeChat Pay APIv3 calls for JSAPI prepay, order query and close, refund and the platform
 * certificate list, keeping each order as a map in orders under its out_trade_no. handle() checks
 * the merchant signature through verified(), routes by method and path in answer(), then signs
 * whatever JSON it returns with the platform key. The unsigned /stub/pay/ path is the only way an
 * order reaches SUCCESS; it triggers the notification that WeChat Pay would send after a real
 * payment.
 */
public class WeChatPay implements HttpHandler {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    static final Pattern ORDER = Pattern.compile("/v3/pay/transactions/out-trade-no/([^/]+)(/close)?");
    static final Pattern AUTH = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    final String mchId;
    final byte[] apiV3Key;
    final PublicKey merchantKey;
    final PrivateKey platformKey;
    final X509Certificate platformCert;
    final String platformSerial;
    final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    final HttpClient client = HttpClient.newHttpClient();

    /** 参数：商户号、APIv3密钥、商户公钥(PEM)、平台证书库(PKCS12，别名 platform)及其密码 */
    WeChatPay(String mchId, String apiV3Key, Path merchantPublicKey, Path platformStore, char[] password) throws Exception {
        this.mchId = mchId;
        this.apiV3Key = apiV3Key.getBytes(StandardCharsets.UTF_8);
        String pem = Files.readString(merchantPublicKey).replaceAll("-----[A-Z ]+-----|\\s", "");
        merchantKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(platformStore)) {
            store.load(in, password);
        }
        platformKey = (PrivateKey) store.getKey("platform", password);
        platformCert = (X509Certificate) store.getCertificate("platform");
        platformSerial = platformCert.getSerialNumber().toString(16).toUpperCase();
    }

    static Map<String, Object> error(String code, String message) {
        return Map.of("code", code, "message", message);
    }

    String nonce(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
        }
        return sb.toString();
    }

    /** AEAD_AES_256_GCM 加密，得到 resource/encrypt_certificate 的各字段 */
    Map<String, Object> encrypt(String plaintext, String associatedData) throws Exception {
        String nonce = nonce(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiV3Key, "AES"), new GCMParameterSpec(128, nonce.getBytes(StandardCharsets.UTF_8)));
        cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("algorithm", "AEAD_AES_256_GCM");
        map.put("nonce", nonce);
        map.put("associated_data", associatedData);
        map.put("ciphertext", Base64.getEncoder().encodeToString(cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8))));
        return map;
    }

    /** 平台私钥对 "时间戳\n随机串\n报文\n" 签名，得到 Wechatpay-* 头 */
    Map<String, String> sign(String body) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = nonce(32);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(platformKey);
        signer.update((timestamp + "\n" + nonce + "\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Wechatpay-Serial", platformSerial);
        headers.put("Wechatpay-Timestamp", timestamp);
        headers.put("Wechatpay-Nonce", nonce);
        headers.put("Wechatpay-Signature", Base64.getEncoder().encodeToString(signer.sign()));
        headers.put("Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048");
        return headers;
    }

    /** 校验商户请求的 Authorization 签名 */
    boolean verified(HttpExchange exchange, String body) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("WECHATPAY2-SHA256-RSA2048 ")) {
            return false;
        }
        Map<String, String> token = new LinkedHashMap<>();
        Matcher m = AUTH.matcher(auth);
        while (m.find()) {
            token.put(m.group(1), m.group(2));
        }
        URI uri = exchange.getRequestURI();
        String url = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        // serial_no is not used; the one configured merchant key verifies every request, whereas
        // WeChat Pay picks the merchant certificate by serial_no.
        String message = exchange.getRequestMethod() + "\n" + url + "\n" + token.get("timestamp") + "\n" + token.get("nonce_str") + "\n" + body + "\n";
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(merchantKey);
        verifier.update(message.getBytes(StandardCharsets.UTF_8));
        return mchId.equals(token.get("mchid")) && token.get("signature") != null
                && verifier.verify(Base64.getDecoder().decode(token.get("signature")));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = StubServers.body(exchange);
        int status;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/stub/pay/")) {
                answer = pay(path.substring("/stub/pay/".length()));
                status = answer instanceof String ? 200 : 404;
                StubServers.send(exchange, status, answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8) : answer);
                return;
            }
            if (!verified(exchange, body)) {
                status = 401;
                answer = error("SIGN_ERROR", "签名错误");
            } else {
                Object[] result = answer(exchange.getRequestMethod(), path, body);
                status = (Integer) result[0];
                answer = result[1];
            }
        } catch (Exception e) {
            status = 400;
            answer = error("PARAM_ERROR", String.valueOf(e.getMessage()));
        }
        String json = answer == null ? "" : StubServers.JSON.writeValueAsString(answer);
        System.out.println("[wechatpay] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " -> " + status + " " + json);
        try {
            sign(json).forEach((k, v) -> StubServers.exactHeader(exchange, k, v));
        } catch (Exception e) {
            throw new IOException(e);
        }
        StubServers.exactHeader(exchange, "Request-ID", UUID.randomUUID().toString());
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        StubServers.send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    Object[] answer(String method, String path, String body) throws Exception {
        if (method.equals("GET") && path.equals("/v3/certificates")) {
            Map<String, Object> cert = new LinkedHashMap<>();
            cert.put("serial_no", platformSerial);
            cert.put("effective_time", TIME.format(platformCert.getNotBefore().toInstant().atOffset(ZoneOffset.ofHours(8))));
            cert.put("expire_time", TIME.format(platformCert.getNotAfter().toInstant().atOffset(ZoneOffset.ofHours(8))));
            String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(platformCert.getEncoded())
                    + "\n-----END CERTIFICATE-----";
            cert.put("encrypt_certificate", encrypt(pem, "certificate"));
            return new Object[]{200, Map.of("data", List.of(cert))};
        }
        if (method.equals("POST") && path.equals("/v3/pay/transactions/jsapi")) {
            return prepay(StubServers.JSON.readTree(body));
        }
        if (method.equals("POST") && path.equals("/v3/refund/domestic/refunds")) {
            return refund(StubServers.JSON.readTree(body));
        }
        Matcher m = ORDER.matcher(path);
        if (m.matches()) {
            Map<String, Object> order = orders.get(m.group(1));
            if (order == null) {
                return new Object[]{404, error("ORDER_NOT_EXIST", "订单不存在")};
            }
            if (m.group(2) == null && method.equals("GET")) {
                // The stored order is returned as it is, including notify_url, which the real
                // order query does not return, and the mchid query parameter that WeChat Pay
                // requires is not checked.
                return new Object[]{200, order};
            }
            if (m.group(2) != null && method.equals("POST")) {
                if ("SUCCESS".equals(order.get("trade_state")) || "REFUND".equals(order.get("trade_state"))) {
                    return new Object[]{400, error("ORDERPAID", "订单已支付")};
                }
                order.put("trade_state", "CLOSED");
                order.put("trade_state_desc", "订单已关闭");
                return new Object[]{204, null};
            }
        }
        return new Object[]{404, error("NOT_FOUND", "无此接口：" + method + " " + path)};
    }

    Object[] prepay(JsonNode request) {
        String outTradeNo = request.path("out_trade_no").asText();
        String openid = request.path("payer").path("openid").asText();
        long total = request.path("amount").path("total").asLong();
        if (outTradeNo.isEmpty() || openid.isEmpty() || total <= 0 || request.path("notify_url").asText().isEmpty()
                || request.path("appid").asText().isEmpty() || request.path("description").asText().isEmpty()) {
            return new Object[]{400, error("PARAM_ERROR", "参数错误：out_trade_no、payer.openid、amount.total、notify_url、appid、description 必填")};
        }
        if (!mchId.equals(request.path("mchid").asText())) {
            return new Object[]{400, error("MCH_NOT_EXISTS", "商户号不存在")};
        }
        Map<String, Object> existing = orders.get(outTradeNo);
        if (existing != null && !"NOTPAY".equals(existing.get("trade_state"))) {
            return new Object[]{400, error("ORDER_CLOSED", "订单已关闭或已支付")};
        }
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("appid", request.path("appid").asText());
        order.put("mchid", mchId);
        order.put("out_trade_no", outTradeNo);
        order.put("trade_type", "JSAPI");
        order.put("trade_state", "NOTPAY");
        order.put("trade_state_desc", "订单未支付");
        order.put("attach", request.path("attach").asText(""));
        order.put("payer", Map.of("openid", openid));
        Map<String, Object> amount = new LinkedHashMap<>();
        amount.put("total", total);
        amount.put("currency", "CNY");
        order.put("amount", amount);
        order.put("notify_url", request.path("notify_url").asText());
        orders.put(outTradeNo, order);
        return new Object[]{200, Map.of("prepay_id", "wx" + System.currentTimeMillis() + nonce(10).toLowerCase())};
    }

    Object[] refund(JsonNode request) {
        Map<String, Object> order = orders.get(request.path("out_trade_no").asText());
        if (order == null) {
            return new Object[]{404, error("RESOURCE_NOT_EXISTS", "订单不存在")};
        }
        if (!"SUCCESS".equals(order.get("trade_state"))) {
            return new Object[]{403, error("INVALID_REQUEST", "订单未支付，不能退款：" + order.get("trade_state"))};
        }
        @SuppressWarnings("unchecked")
        long total = ((Number) ((Map<String, Object>) order.get("amount")).get("total")).longValue();
        long refund = request.path("amount").path("refund").asLong();
        if (request.path("amount").path("total").asLong() != total || refund <= 0 || refund > total) {
            return new Object[]{400, error("PARAM_ERROR", "退款金额有误，订单金额：" + total)};
        }
        // A refund of any size moves the order to REFUND, so a second partial refund is refused
        // here, whereas WeChat Pay allows several partial refunds up to the order total; the
        // refund also stays PROCESSING and no refund notification is ever sent.
        order.put("trade_state", "REFUND");
        order.put("trade_state_desc", "转入退款");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("refund_id", "5030" + System.currentTimeMillis());
        answer.put("out_refund_no", request.path("out_refund_no").asText());
        answer.put("transaction_id", order.get("transaction_id"));
        answer.put("out_trade_no", order.get("out_trade_no"));
        answer.put("channel", "ORIGINAL");
        answer.put("user_received_account", "支付用户零钱");
        answer.put("create_time", TIME.format(OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS)));
        answer.put("status", "PROCESSING");
        answer.put("amount", Map.of("total", total, "refund", refund, "payer_total", total, "payer_refund", refund,
                "settlement_total", total, "settlement_refund", refund, "discount_refund", 0, "currency", "CNY"));
        return new Object[]{200, answer};
    }

    /** 测试者的付款：订单记为 SUCCESS，再把签名、加密的通知发到 notify_url，返回通知的应答 */
    Object pay(String outTradeNo) throws Exception {
        Map<String, Object> order = orders.get(outTradeNo);
        if (order == null || !"NOTPAY".equals(order.get("trade_state"))) {
            return error("ORDER_NOT_PAYABLE", "订单不存在或不是待支付：" + outTradeNo);
        }
        String successTime = TIME.format(OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS));
        order.put("trade_state", "SUCCESS");
        order.put("trade_state_desc", "支付成功");
        order.put("transaction_id", "4200" + System.currentTimeMillis() + random.nextInt(10));
        order.put("bank_type", "OTHERS");
        order.put("success_time", successTime);
        @SuppressWarnings("unchecked")
        Map<String, Object> amount = (Map<String, Object>) order.get("amount");
        amount.put("payer_total", amount.get("total"));
        amount.put("payer_currency", "CNY");

        Map<String, Object> transaction = new LinkedHashMap<>(order);
        transaction.remove("notify_url");
        Map<String, Object> notification = new LinkedHashMap<>();
        notification.put("id", UUID.randomUUID().toString());
        notification.put("create_time", successTime);
        notification.put("resource_type", "encrypt-resource");
        notification.put("event_type", "TRANSACTION.SUCCESS");
        notification.put("summary", "支付成功");
        Map<String, Object> resource = encrypt(StubServers.JSON.writeValueAsString(transaction), "transaction");
        resource.put("original_type", "transaction");
        notification.put("resource", resource);
        String body = StubServers.JSON.writeValueAsString(notification);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(String.valueOf(order.get("notify_url"))))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        sign(body).forEach(request::header);
        // The notification is sent once and its answer is only reported back, while WeChat Pay
        // keeps retrying until the merchant acknowledges it.
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        System.out.println("[wechatpay] notify " + order.get("notify_url") + " -> " + response.statusCode() + " " + response.body());
        return "paid " + outTradeNo + ", notification answered " + response.statusCode() + " " + response.body() + "\n";
    }
}
