/*
 * Tests whether the User-Agent header contains MicroMessenger. A missing header yields false
 * instead of throwing.
 */
package com.yk.weixinmp.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 浏览器判断
 */
public class BrowserUtil {

    /**
     * 是否微信内置浏览器
     */
    public static Boolean isWXbrowser(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        return userAgent != null && userAgent.contains("MicroMessenger");
    }
}
