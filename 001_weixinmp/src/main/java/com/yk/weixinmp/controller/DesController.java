package com.yk.weixinmp.controller;

import com.yk.weixinmp.util.DESUtil2;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * 加解密接口
 **/
@RestController
public class DesController {

    @Value("${system.txt:VERIFY_TXT_PLACEHOLDER}")
    private String txt;

    /**
     * 加密
     * @param param
     * @return
     */
    @GetMapping("/encrypt/{param}")
    public String encrypt(@PathVariable String param) {
        return DESUtil2.encrypt(param);
    }

    /**
     * 返回配置的 txt 文件内容
     * @param param
     * @return 配置的内容
     */
    @GetMapping("/{param}.txt")
    public String txt(@PathVariable String param) {
    	return txt;
    }
}
