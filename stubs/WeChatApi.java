/*
 * 微信公众平台接口的替身（stand-in for api.weixin.qq.com）：只实现程序调用的接口，状态在内存中。
 * access_token、模板库、模板消息、带参数二维码、自定义菜单、网页授权。
 * 模板标题取自 templates.json（模板编号→标题），初始菜单取自 menu.json。
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers WeChat Official Account calls from state held in memory, with no followers, media or
 * users behind it. /cgi-bin/token and the /sns web-authorization pair need no access_token, and
 * every other path needs one issued by token() that is still within 7200 seconds. Templates, QR
 * tickets and the menu are made up from the request alone.
 */
public class WeChatApi implements HttpHandler {

    static final long TOKEN_SECONDS = 7200;
    static final Set<String> BUTTON_TYPES = Set.of("click", "view", "miniprogram", "media_id", "article_id",
            "article_view_limited", "scancode_push", "scancode_waitmsg", "pic_sysphoto", "pic_photo_or_album",
            "pic_weixin", "location_select");

    final String appId;
    final String secret;
    final Map<String, String> library = new HashMap<>();
    final Map<String, Long> tokens = new ConcurrentHashMap<>();
    final List<Map<String, Object>> templates = new ArrayList<>();
    final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    final Map<String, String> snsTokens = new ConcurrentHashMap<>();
    final AtomicLong seq = new AtomicLong(System.currentTimeMillis() % 100000 * 1000);
    final SecureRandom random = new SecureRandom();
    ArrayNode menu;

    WeChatApi(Path data, String appId, String secret) throws IOException {
        this.appId = appId;
        this.secret = secret;
        JsonNode titles = StubServers.JSON.readTree(data.resolve("templates.json").toFile());
        titles.fields().forEachRemaining(e -> library.put(e.getKey(), e.getValue().asText()));
        menu = (ArrayNode) StubServers.JSON.readTree(data.resolve("menu.json").toFile()).get("selfmenu_info").get("button");
    }

    static Map<String, Object> error(int code, String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("errcode", code);
        map.put("errmsg", message);
        return map;
    }

    static Map<String, Object> ok() {
        return error(0, "ok");
    }

    String newToken(String prefix) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StubServers.query(exchange);
        String body = StubServers.body(exchange);
        Object answer;
        synchronized (this) {
            answer = answer(path, q, body);
        }
        StubServers.send(exchange, answer == null ? 404 : 200, answer == null ? error(40066, "invalid url") : answer);
    }

    Object answer(String path, Map<String, String> q, String body) throws IOException {
        switch (path) {
            case "/cgi-bin/token":
                return token(q);
            case "/sns/oauth2/access_token":
                return oauthToken(q);
            case "/sns/userinfo":
                return userInfo(q);
            default:
        }
        Long expires = tokens.get(q.getOrDefault("access_token", ""));
        if (expires == null) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        if (expires < System.currentTimeMillis()) {
            return error(42001, "access_token expired");
        }
        switch (path) {
            case "/cgi-bin/template/get_all_private_template":
                return Map.of("template_list", templates);
            case "/cgi-bin/template/api_add_template":
                return addTemplate(StubServers.JSON.readTree(body));
            case "/cgi-bin/message/template/send":
                return sendTemplate(body);
            case "/cgi-bin/qrcode/create":
                return qrCode(StubServers.JSON.readTree(body));
            case "/cgi-bin/get_current_selfmenu_info":
                ObjectNode info = StubServers.JSON.createObjectNode();
                info.put("is_menu_open", menu.size() > 0 ? 1 : 0);
                info.putObject("selfmenu_info").set("button", menu);
                return info;
            case "/cgi-bin/menu/create":
                return createMenu(StubServers.JSON.readTree(body));
            case "/cgi-bin/menu/delete":
                menu = StubServers.JSON.createArrayNode();
                return ok();
            default:
                return null;
        }
    }

    Object token(Map<String, String> q) {
        if (!appId.equals(q.get("appid"))) {
            return error(40013, "invalid appid");
        }
        if (!secret.equals(q.get("secret"))) {
            return error(40125, "invalid appsecret");
        }
        // Earlier tokens stay valid until their own expiry, unlike WeChat, where fetching a new
        // token retires the previous one after a short overlap.
        String token = newToken("AT_");
        tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        return Map.of("access_token", token, "expires_in", TOKEN_SECONDS);
    }

    Object addTemplate(JsonNode request) {
        String title = library.get(request.path("template_id_short").asText());
        JsonNode names = request.path("keyword_name_list");
        if (title == null) {
            return error(40037, "invalid template_id");
        }
        if (!names.isArray() || names.size() == 0) {
            return error(47003, "argument invalid! keyword_name_list empty");
        }
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            content.append(names.get(i).asText()).append(":{{keyword").append(i + 1).append(".DATA}}\n");
        }
        String id = newToken("TPL_");
        Map<String, Object> template = new LinkedHashMap<>();
        template.put("template_id", id);
        template.put("title", title);
        template.put("primary_industry", "IT科技");
        template.put("deputy_industry", "IT软件与服务");
        template.put("content", content.toString());
        template.put("example", "");
        templates.add(template);
        Map<String, Object> answer = ok();
        answer.put("template_id", id);
        return answer;
    }

    Object sendTemplate(String body) throws IOException {
        JsonNode message = StubServers.JSON.readTree(body);
        System.out.println("[wechat] template/send " + body);
        // Any non-empty openid is accepted and the data fields are not matched to the template,
        // unlike WeChat, which rejects users who do not follow the account.
        if (message.path("touser").asText().isEmpty()) {
            return error(40003, "invalid openid");
        }
        String templateId = message.path("template_id").asText();
        if (templates.stream().noneMatch(t -> templateId.equals(t.get("template_id")))) {
            return error(40037, "invalid template_id");
        }
        Map<String, Object> answer = ok();
        answer.put("msgid", seq.incrementAndGet());
        return answer;
    }

    Object qrCode(JsonNode request) {
        JsonNode scene = request.path("action_info").path("scene");
        // action_name is ignored and neither the scene_id range nor the scene_str length is
        // checked, both of which WeChat enforces.
        String sceneValue = scene.has("scene_str") ? scene.get("scene_str").asText() : scene.path("scene_id").asText();
        if (sceneValue.isEmpty()) {
            return error(40035, "invalid args");
        }
        String ticket = Base64.getEncoder().encodeToString(("scene=" + sceneValue + "&n=" + seq.incrementAndGet())
                .getBytes(StandardCharsets.UTF_8));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ticket", ticket);
        if (request.has("expire_seconds")) {
            answer.put("expire_seconds", request.get("expire_seconds").asLong());
        }
        answer.put("url", "http://weixin.qq.com/q/" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(sceneValue.getBytes(StandardCharsets.UTF_8)));
        return answer;
    }

    /** 校验后替换菜单；二级菜单按 get_current_selfmenu_info 的格式存为 sub_button.list */
    Object createMenu(JsonNode request) {
        JsonNode buttons = request.path("button");
        if (!buttons.isArray() || buttons.size() == 0 || buttons.size() > 3) {
            return error(40016, "invalid button size");
        }
        ArrayNode stored = StubServers.JSON.createArrayNode();
        for (JsonNode button : buttons) {
            if (button.has("sub_button")) {
                JsonNode subs = button.get("sub_button");
                if (!subs.isArray() || subs.size() == 0 || subs.size() > 5) {
                    return error(40023, "invalid sub button size");
                }
                for (JsonNode sub : subs) {
                    Map<String, Object> wrong = checkButton(sub);
                    if (wrong != null) {
                        return wrong;
                    }
                }
                ObjectNode copy = stored.addObject();
                copy.put("name", button.path("name").asText());
                copy.putObject("sub_button").set("list", subs);
            } else {
                Map<String, Object> wrong = checkButton(button);
                if (wrong != null) {
                    return wrong;
                }
                stored.add(button);
            }
        }
        menu = stored;
        return ok();
    }

    Map<String, Object> checkButton(JsonNode button) {
        String type = button.path("type").asText();
        // Only the presence of a name is checked, not its byte length, and click and scancode
        // buttons pass without a key, both of which WeChat rejects.
        if (button.path("name").asText().isEmpty()) {
            return error(40018, "invalid button name size");
        }
        if (!BUTTON_TYPES.contains(type)) {
            return error(40017, "invalid button type");
        }
        if (("view".equals(type) || "miniprogram".equals(type)) && button.path("url").asText().isEmpty()) {
            return error(40020, "invalid button url size");
        }
        if ("media_id".equals(type) && button.path("media_id").asText().isEmpty()) {
            return error(40007, "invalid media_id");
        }
        if ("miniprogram".equals(type) && (button.path("appid").asText().isEmpty() || button.path("pagepath").asText().isEmpty())) {
            return error(40027, "invalid sub button url size");
        }
        return null;
    }

    /** 网页授权：openid 由 code 得出（o_ 加 code 中第一个点之前的部分，如 member01.2 得 o_member01），一个 code 只能用一次 */
    Object oauthToken(Map<String, String> q) {
        if (!appId.equals(q.get("appid"))) {
            return error(40013, "invalid appid");
        }
        if (!secret.equals(q.get("secret"))) {
            return error(40125, "invalid appsecret");
        }
        String code = q.getOrDefault("code", "");
        if (code.isEmpty()) {
            return error(41008, "missing code");
        }
        // Codes here lapse only by use, unlike WeChat codes, which also expire after five minutes.
        if (!usedCodes.add(code)) {
            return error(40163, "code been used");
        }
        String openid = "o_" + (code.contains(".") ? code.substring(0, code.indexOf('.')) : code);
        String token = newToken("SNS_");
        // SNS tokens never expire here despite the reported expires_in, and the refresh_token is
        // not stored, so it cannot be exchanged.
        snsTokens.put(token, openid);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", token);
        answer.put("expires_in", TOKEN_SECONDS);
        answer.put("refresh_token", newToken("RT_"));
        answer.put("openid", openid);
        answer.put("scope", "snsapi_userinfo");
        return answer;
    }

    Object userInfo(Map<String, String> q) {
        String openid = snsTokens.get(q.getOrDefault("access_token", ""));
        if (openid == null) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        if (!openid.equals(q.get("openid"))) {
            return error(40003, "invalid openid");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("openid", openid);
        answer.put("nickname", "微信用户" + openid.substring(2));
        answer.put("sex", 0);
        answer.put("province", "");
        answer.put("city", "");
        answer.put("country", "");
        answer.put("headimgurl", "");
        answer.put("privilege", List.of());
        return answer;
    }
}
