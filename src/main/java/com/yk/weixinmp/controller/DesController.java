/*
 * Serves small configuration and utility endpoints: the configured certificate id, encryption of a
 * path segment through two separate utility classes, and plain-text answers to .txt requests used
 * for domain verification of the public account. The two .txt mappings overlap. Names starting
 * with MP_verify_ go to the more specific pattern and echo their middle part, and every other .txt
 * name gets the configured text.
 */
package com.yk.weixinmp.controller;

import com.yk.weixinmp.util.DESUtil;
import com.yk.weixinmp.util.EncryptionUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * 加解密接口
 **/
@RestController
public class DesController {

    /**
     * Falls back to 123 when the property is absent.
     */
    @Value("${server.ssl.domain.certificateId:123}")
    private String certificateId;

    @Value("${system.txt:VERIFY_TXT_PLACEHOLDER}")
    private String txt;

    @GetMapping("/getCertificateId")
    public String getCertificateId() {
        return certificateId;
    }

    @GetMapping("/encrypt/{param}")
    public String encrypt(@PathVariable String param) {
        return DESUtil.encrypt(param); // 加密参数
    }

    @GetMapping("/encryptId/{param}")
    public String encryptId(@PathVariable String param) {
        // EncryptionUtils.encrypt declares a checked exception, so it is wrapped to let Spring's
        // error handling answer the request.
        try {
            return EncryptionUtils.encrypt(param); // 加密参数
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // 公众号域名校验文件，原样返回文件名中的参数
    @GetMapping("/MP_verify_{param}.txt")
    public String txt(@PathVariable String param) {
        // For example, /MP_verify_abc.txt answers abc.
        return param;
    }

    /**
     * 返回配置的 txt 文件内容
     * @param param
     * @return 配置的内容
     */
    @GetMapping("/{param}.txt")
    public String configTxt(@PathVariable String param) {
    	// The requested name is ignored; every matching name gets the same configured content.
    	return txt;
    }
}
