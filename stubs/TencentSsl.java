/*
 * 腾讯云 SSL 证书接口的替身（stand-in for ssl.tencentcloudapi.com，证书服务不重建）：只实现程序调用的 4 个动作，
 * 按 tencentcloud SDK 的请求格式（POST、X-TC-Action、TC3-HMAC-SHA256 签名）应答 {"Response": {...}}。
 * 只认 application.yml 中 server.ssl.domain 的 SecretId/SecretKey；持有其中 certificateId 的证书（两天后到期），
 * 申请的新证书 5 秒后签发，下载的 zip 中是 stubs/start 为该域名生成的证书库（target/stubs/issued/，不提交）。
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers Tencent Cloud SSL calls from certificates held in memory. Only ApplyCertificate,
 * DescribeCertificate, DescribeCertificateDetail and DownloadCertificate are handled, any other
 * action gets InvalidAction, and only the one configured SecretId passes the TC3 check. A newly
 * applied certificate counts as issued 5 seconds later, with no domain validation.
 */
public class TencentSsl implements HttpHandler {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern AUTH = Pattern.compile("TC3-HMAC-SHA256 Credential=([^/]+)/([^/]+)/([^/]+)/tc3_request, SignedHeaders=([^,]+), Signature=(\\w+)");

    final String secretId;
    final String secretKey;
    final Path issued;
    final Map<String, Map<String, Object>> certificates = new LinkedHashMap<>();
    final AtomicInteger seq = new AtomicInteger();

    TencentSsl(Map<String, Object> domain, Path issued) {
        secretId = String.valueOf(domain.get("secretId"));
        secretKey = String.valueOf(domain.get("secretKey"));
        this.issued = issued;
        certificate(String.valueOf(domain.get("certificateId")), String.valueOf(domain.get("name")), LocalDateTime.now(), LocalDateTime.now().plusDays(2));
    }

    Map<String, Object> certificate(String id, String domain, LocalDateTime issuedAt, LocalDateTime end) {
        Map<String, Object> cert = new LinkedHashMap<>();
        cert.put("CertificateId", id);
        cert.put("Domain", domain);
        cert.put("issuedAt", issuedAt);
        cert.put("CertBeginTime", TIME.format(issuedAt));
        cert.put("CertEndTime", TIME.format(end));
        certificates.put(id, cert);
        return cert;
    }

    static Map<String, Object> error(String code, String message) {
        return Map.of("Error", Map.of("Code", code, "Message", message));
    }

    static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** TC3-HMAC-SHA256 校验，通过时返回 null */
    Map<String, Object> authFailure(HttpExchange exchange, byte[] body) throws Exception {
        Matcher m = AUTH.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (!m.matches()) {
            return error("AuthFailure.InvalidAuthorization", "The Authorization header is invalid.");
        }
        if (!secretId.equals(m.group(1))) {
            return error("AuthFailure.SecretIdNotFound", "The SecretId is not found, please ensure that your SecretId is correct.");
        }
        String timestamp = exchange.getRequestHeaders().getFirst("X-TC-Timestamp");
        long age = System.currentTimeMillis() / 1000 - Long.parseLong(timestamp);
        if (Math.abs(age) > 300) {
            return error("AuthFailure.SignatureExpire", "The request timestamp is out of the allowed range.");
        }
        // The canonical request is always POST / with content-type and host as its only canonical
        // headers, whatever SignedHeaders lists; real TC3 signing builds them from every header
        // named there.
        String canonicalRequest = "POST\n/\n\ncontent-type:" + exchange.getRequestHeaders().getFirst("Content-Type")
                + "\nhost:" + exchange.getRequestHeaders().getFirst("Host") + "\n\n" + m.group(4) + "\n" + sha256(body);
        String date = LocalDate.ofEpochDay(Long.parseLong(timestamp) / 86400).toString();
        String stringToSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + date + "/" + m.group(3) + "/tc3_request\n"
                + sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8));
        byte[] key = hmac(hmac(hmac(("TC3" + secretKey).getBytes(StandardCharsets.UTF_8), date), m.group(3)), "tc3_request");
        if (!date.equals(m.group(2)) || !HexFormat.of().formatHex(hmac(key, stringToSign)).equals(m.group(5))) {
            return error("AuthFailure.SignatureFailure", "The provided credentials could not be validated. Please check your signature is correct.");
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String action = exchange.getRequestHeaders().getFirst("X-TC-Action");
        Map<String, Object> response;
        try {
            Map<String, Object> failure = authFailure(exchange, body);
            synchronized (this) {
                response = new LinkedHashMap<>(failure != null ? failure : answer(action, StubServers.JSON.readTree(body)));
            }
        } catch (Exception e) {
            response = new LinkedHashMap<>(error("InternalError", String.valueOf(e.getMessage())));
        }
        response.put("RequestId", UUID.randomUUID().toString());
        String json = StubServers.JSON.writeValueAsString(Map.of("Response", response));
        System.out.println("[tencent-ssl] " + action + " " + new String(body, StandardCharsets.UTF_8) + " -> "
                + (json.length() > 300 ? json.substring(0, 300) + "..." : json));
        StubServers.send(exchange, 200, Map.of("Response", response));
    }

    Map<String, Object> answer(String action, JsonNode request) throws Exception {
        String id = request.path("CertificateId").asText();
        Map<String, Object> cert = certificates.get(id);
        switch (String.valueOf(action)) {
            case "ApplyCertificate": {
                // Only DomainName is checked; other parameters, such as DvAuthMethod, which the
                // real API requires, are ignored.
                String domain = request.path("DomainName").asText();
                if (domain.isEmpty()) {
                    return error("InvalidParameter.DomainInvalid", "域名不能为空");
                }
                String newId = "Cert" + System.currentTimeMillis() % 100000 + seq.incrementAndGet();
                certificate(newId, domain, LocalDateTime.now().plusSeconds(5), LocalDateTime.now().plusDays(365));
                return Map.of("CertificateId", newId);
            }
            case "DescribeCertificateDetail":
            case "DescribeCertificate":
            case "DownloadCertificate":
                if (cert == null) {
                    return error("FailedOperation.CertificateNotFound", "证书不存在：" + id);
                }
                break;
            default:
                return error("InvalidAction", "The action " + action + " is not supported.");
        }
        boolean done = LocalDateTime.now().isAfter((LocalDateTime) cert.get("issuedAt"));
        Map<String, Object> answer = new LinkedHashMap<>(cert);
        answer.remove("issuedAt");
        answer.put("Status", done ? 1 : 0);
        answer.put("StatusMsg", done ? "证书已签发" : "证书审核中");
        switch (action) {
            case "DownloadCertificate":
                Path pfx = issued.resolve(cert.get("Domain") + ".pfx");
                if (!done || !Files.exists(pfx)) {
                    return error("FailedOperation.CertificateNotAvailable", "证书未签发或没有该域名的证书：" + cert.get("Domain"));
                }
                // The zip holds only an IIS folder, while a real download also carries folders for
                // other servers such as Nginx and Apache.
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    out.putNextEntry(new ZipEntry("IIS/"));
                    out.putNextEntry(new ZipEntry("IIS/" + pfx.getFileName()));
                    out.write(Files.readAllBytes(pfx));
                    out.putNextEntry(new ZipEntry("IIS/keystorePass.txt"));
                    out.write(Files.readAllBytes(issued.resolve("keystorePass.txt")));
                }
                return Map.of("Content", Base64.getEncoder().encodeToString(zip.toByteArray()), "ContentType", "application/zip");
            default:
                return answer;
        }
    }
}
