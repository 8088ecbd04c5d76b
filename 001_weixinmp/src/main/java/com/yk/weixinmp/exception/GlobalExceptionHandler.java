package com.yk.weixinmp.exception;

import com.yk.weixinmp.result.Result;

import java.net.ConnectException;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *
 * 描述: 异常处理
 *
 *
 */
@ControllerAdvice
@ResponseBody
public class GlobalExceptionHandler {

    @ExceptionHandler(ConnectException.class)
    public Result error(java.net.ConnectException e) {
        e.printStackTrace();
        return Result.build(500,"连接服务器异常");
    }

    @ExceptionHandler(NullPointerException.class)
    public Result error(NullPointerException e) {
        e.printStackTrace();
        return  Result.fail().message("空指针异常！");
    }
    @ExceptionHandler(Exception.class)
    public Result error(Exception e) {
        e.printStackTrace();
        return Result.fail().message("访问错误，请联系管理员");
    }

    //特定异常
    @ExceptionHandler(ServiceException.class)
    public Result handle(ServiceException se)
    {
        se.printStackTrace();
        return Result.fail(se.getMessage());
    }
}
