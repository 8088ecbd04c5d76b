/*
 * Static helpers for the WeChat message callback, sharing no state. checkSignature compares a
 * request's signature with the configured token. parseXml turns the pushed XML into a flat
 * name-to-text map. sendTextMsg builds a text reply from that map by swapping sender and receiver.
 */
package com.yk.weixinmp.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 微信消息工具：签名校验、解析消息、回复文本
 */
public class WeChatUtil {

    /**
     * 校验签名：token、timestamp、nonce字典序排序后拼接，SHA-1后与signature比对
     */
    public static boolean checkSignature(String signature, String timestamp, String nonce, String token) {
        String[] arr = {token, timestamp, nonce};
        // Sorting makes the digest independent of argument order: with token "b", timestamp "c"
        // and nonce "a", the joined input is "abc".
        Arrays.sort(arr);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.join("", arr).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so each byte gives two hex characters, 40 in all for
                // SHA-1's 20 bytes.
                sb.append(String.format("%02x", b));
            }
            // An uppercase hex signature also matches, and a null signature gives false.
            return sb.toString().equalsIgnoreCase(signature);
        } catch (Exception e) {
            // A failure while computing the digest is reported as a mismatch rather than thrown.
            return false;
        }
    }

    /**
     * 解析微信发来的XML消息，返回根节点下各元素的名称和内容
     */
    public static Map<String, String> parseXml(HttpServletRequest request) throws Exception {
        Map<String, String> map = new HashMap<>();
        try (InputStream inputStream = request.getInputStream()) {
            // 微信的消息不带DOCTYPE，不解析DTD与外部实体
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature any document containing a DOCTYPE fails to parse, and the
            // exception leaves the method.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = factory.newDocumentBuilder()
                    .parse(inputStream).getDocumentElement().getChildNodes();
            // Only direct children of the root are read, so deeper structure is never walked
            // separately.
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // Whitespace text nodes between elements are skipped. For nested elements
                // getTextContent returns their combined text, and a repeated name keeps the last
                // value.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    map.put(node.getNodeName(), node.getTextContent());
                }
            }
        }
        return map;
    }

    /**
     * 回复文本消息：发给消息的发送方，来自消息的接收方
     */
    public static String sendTextMsg(Map<String, String> requestMap, String content) {
        // A key missing from requestMap is written as the text null. CreateTime is whole seconds:
        // 1700000000123 ms becomes 1700000000.
        return "<xml>"
                + "<ToUserName><![CDATA[" + requestMap.get("FromUserName") + "]]></ToUserName>"
                + "<FromUserName><![CDATA[" + requestMap.get("ToUserName") + "]]></FromUserName>"
                + "<CreateTime>" + System.currentTimeMillis() / 1000 + "</CreateTime>"
                + "<MsgType><![CDATA[text]]></MsgType>"
                + "<Content><![CDATA[" + content + "]]></Content>"
                + "</xml>";
    }
}
