/*
 * Rejects any request whose session lacks an "openid" attribute by setting status 401 and throwing
 * ServiceException with a login-failure message. Otherwise it returns true and the request
 * proceeds.
 */
package com.yk.weixinmp.Interceptor;

import com.yk.weixinmp.exception.ServiceException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 图片访问拦截：只有已登录（session中有openid）的用户可以查看
 */
@Component
public class ImageInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ImageInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // getSession() creates a session when the request has none, so a first-time visitor gets
        // an empty session and fails the check below.
        Object loginUser = request.getSession().getAttribute("openid");
        if (loginUser == null) {
            // The status is set before the throw because nothing after the throw in this method
            // can touch the response.
            response.setStatus(401);
            throw new ServiceException("登录失败");
        }
        return true;
    }
}
