/*
 * Spring MVC interceptor that answers each request it sees with a redirect instead of letting the
 * handler run. It maps four fixed page paths to hash-fragment routes, sends any other path to the
 * root, and carries the original query string along.
 */
package com.yk.weixinmp.Interceptor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class HtmlInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(HtmlInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        //重定向地址
        String url_rel;
        //返回当前请求的url
        String requestURI = request.getRequestURI();

        // Matches the whole URI exactly, so a context path or trailing slash falls to default;
        // note "/index/index.html" maps to "/#/busi".
        switch (requestURI) {
            case "/deli/deli.html":
                url_rel = "/#/deli";
                break;
            //首页
            case "/index/index.html":
                url_rel = "/#/busi";
                break;
            case "/setu/setu.html":
                url_rel = "/#/setu";
                break;
            case "/acc/acc.html":
                url_rel = "/#/acc";
                break;
            default:
                url_rel = "/";
                break;
        }
        try {
            String queryString = request.getQueryString();
            // Query goes after the fragment, e.g. "/acc/acc.html?id=3" redirects to "/#/acc?id=3".
            response.sendRedirect(queryString == null ? url_rel : url_rel + "?" + queryString);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // False stops the chain even when the redirect failed.
        return false;

    }
}
