package com.yk.weixinmp.Interceptor;

import com.yk.weixinmp.exception.ServiceException;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class LoginInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(LoginInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        Object loginUser = request.getSession().getAttribute("openid");
        if (loginUser == null) {
            String openId = request.getParameter("open_id");
            List<String> excludedUrls = Arrays.asList("/page/accoDeta", "/page/setuInfo", "/page/deliInfo", "/page/busiInfo", "/page/busiSign", "/page/setuSign", "/page/busiProgress", "/page/deliSign", "/page/commAdd");
            if (openId != null && !openId.equals("") && excludedUrls.contains(request.getRequestURI())) {
                return true;
            }
            response.setStatus(401);
            throw new ServiceException("登录失败");
        }
        return true;
    }
}
