/*
 * 管理易业务服务器的替身（stand-in for the business server, /wx/<name>.ihtm）与生成小程序注册链接的服务器的替身
 * （/api/wxa/generateUrllink）。客户取自 customers.json，关键字回复取自 keywords.json，状态在内存中；
 * /upload/**、/upload2/** 的图片取自 stubs/files/（git 不跟踪）。查询类接口（业务单、对账等）是业务系统自己的数据，
 * 这里只回显请求名、open_id 与收到的参数。
 */
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BusinessServer implements HttpHandler {

    static final Set<String> QUERIES = Set.of("BusiList", "ReceList", "BusiImgList", "AccoList", "AccoDeta", "DeliList",
            "CommHistList", "SetuList", "DeliInfo", "SetuInfo", "ClieUserInfo", "ClieUserChanPwd", "HelpInfo",
            "SearParaAdd", "EstImprInfo");

    final Path files;
    final List<Map<String, Object>> customers;
    final Map<String, String> keywords;
    final Map<String, Map<String, String>> payments = new LinkedHashMap<>();

    BusinessServer(Path data) throws IOException {
        files = data.resolve("files").toAbsolutePath().normalize();
        customers = StubServers.JSON.readValue(data.resolve("customers.json").toFile(), new TypeReference<>() { });
        keywords = StubServers.JSON.readValue(data.resolve("keywords.json").toFile(), new TypeReference<LinkedHashMap<String, String>>() { });
    }

    static Map<String, Object> answer(boolean ok, String errMsg, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("stat", ok ? "OK" : "FAIL");
        map.put("errMsg", errMsg);
        map.put("data", data);
        return map;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/upload/") || path.startsWith("/upload2/")) {
            Path file = files.resolve(path.substring(1)).normalize();
            if (file.startsWith(files) && Files.isRegularFile(file)) {
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                StubServers.send(exchange, 200, Files.readAllBytes(file));
            } else {
                StubServers.send(exchange, 404, Map.of("error", "not found"));
            }
            return;
        }
        Map<String, String> params = StubServers.query(exchange);
        String body = StubServers.body(exchange);
        if (path.equals("/api/wxa/generateUrllink")) {
            StubServers.send(exchange, 200, urlLink(params));
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(StubServers.params(body));
        }
        if (!path.startsWith("/wx/") || !path.endsWith(".ihtm")) {
            StubServers.send(exchange, 404, answer(false, "接口不存在：" + path, null));
            return;
        }
        String name = path.substring(4, path.length() - 5);
        Object answer;
        synchronized (this) {
            answer = answer(name, params, body);
        }
        System.out.println("[business] " + name + " " + params + " -> " + StubServers.JSON.writeValueAsString(answer));
        StubServers.send(exchange, 200, answer);
    }

    Map<String, Object> customer(String key, String value) {
        return value == null ? null : customers.stream().filter(c -> value.equals(c.get(key))).findFirst().orElse(null);
    }

    Object answer(String name, Map<String, String> params, String body) throws IOException {
        String openId = params.get("open_id");
        switch (name) {
            case "ClieUserChec":
                return clieUserChec(openId);
            case "ClieUserBind": {
                Map<String, Object> customer = customer("id", params.get("id"));
                if (customer == null) {
                    return answer(false, "客户编号不存在：" + params.get("id"), null);
                }
                if (!Boolean.TRUE.equals(customer.get("enabled"))) {
                    return answer(false, "已停用,请联系管理员", null);
                }
                customer.put("openId", openId);
                return answer(true, "绑定成功", null);
            }
            case "ClieUserUnBind": {
                Map<String, Object> customer = customer("openId", openId);
                if (customer == null) {
                    return answer(false, "未绑定会员", null);
                }
                customer.put("openId", null);
                return answer(true, "解绑成功", null);
            }
            case "KeyRepl":
                return keyReply(StubServers.JSON.readTree(body));
            case "LogAdd": {
                String tradNo = params.getOrDefault("trad_no", "");
                if (tradNo.isEmpty()) {
                    return answer(false, "缺少交易单号", null);
                }
                if (!params.getOrDefault("cost", "").matches("[1-9]\\d*")) {
                    return answer(false, "金额有误：" + params.get("cost"), null);
                }
                payments.put(tradNo, new LinkedHashMap<>(params));
                return answer(true, "", Map.of("trad_no", tradNo, "cost", params.get("cost")));
            }
            case "ReceAdd": {
                Map<String, String> payment = payments.get(params.getOrDefault("trad_no", ""));
                if (payment == null) {
                    return answer(false, "无此支付记录：" + params.get("trad_no"), null);
                }
                payment.put("receipt", params.toString());
                return answer(true, "", Map.of("trad_no", params.get("trad_no"), "tran_id", params.getOrDefault("tran_id", "")));
            }
            default:
                if (!QUERIES.contains(name)) {
                    return answer(false, "接口不存在：" + name, null);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("request", name);
                data.put("open_id", openId);
                data.put("params", params);
                return answer(true, "", data);
        }
    }

    Object clieUserChec(String openId) {
        if (openId == null || openId.isEmpty()) {
            return answer(false, "缺少open_id", null);
        }
        Map<String, Object> customer = customer("openId", openId);
        Map<String, Object> data = new LinkedHashMap<>();
        if (customer == null) {
            data.put("statCode", "UN_BIND");
            data.put("calcCode", "REG" + Integer.toHexString(openId.hashCode()));
            return answer(true, "", data);
        }
        data.put("userId", customer.get("id"));
        data.put("userName", customer.get("userName"));
        data.put("linkman", customer.get("linkman"));
        data.put("phon", customer.get("phon"));
        data.put("statCode", Boolean.TRUE.equals(customer.get("enabled")) ? "MEMB_SYS" : "UN_ENAB");
        return answer(true, "", data);
    }

    /** KEY：第一个被分词命中的关键字的回复；ATTE：关注欢迎语；FAIL：内容过长 */
    Object keyReply(JsonNode request) {
        String type = request.path("type").asText();
        switch (type) {
            case "ATTE":
                return answer(true, "", "欢迎关注！发送“注册”开通会员，发送关键字查询常见问题。");
            case "FAIL":
                return answer(true, "", "您发送的内容太长了，请简要描述您的问题。");
            case "KEY":
                List<String> words = List.of(request.path("msg").asText().split(";"));
                for (Map.Entry<String, String> keyword : keywords.entrySet()) {
                    if (words.contains(keyword.getKey())) {
                        return answer(true, "", keyword.getValue());
                    }
                }
                return answer(true, "", "您的消息已收到，客服会尽快回复您。");
            default:
                return answer(false, "类型有误：" + type, null);
        }
    }

    /** 小程序注册链接：链接中带上公众号openid与客户注册码 */
    Object urlLink(Map<String, String> params) {
        String openid = params.getOrDefault("publicAccountOpenid", "");
        String customerId = params.getOrDefault("customerId", "");
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> map = new LinkedHashMap<>();
        if (customerId.isEmpty() || "null".equals(customerId)) {
            data.put("errcode", 40097);
            data.put("errmsg", "invalid args: customerId");
            map.put("code", 201);
            map.put("message", "缺少customerId");
        } else {
            data.put("errcode", 0);
            data.put("errmsg", "ok");
            data.put("url_link", "https://wxaurl.cn/register?openid=" + openid + "&customerId=" + customerId);
            map.put("code", 200);
            map.put("message", "成功");
        }
        map.put("data", data);
        return map;
    }
}
