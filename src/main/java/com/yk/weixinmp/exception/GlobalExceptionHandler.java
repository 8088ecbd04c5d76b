/*
 * Turns exceptions thrown from REST controllers into a Result failure body, choosing the handler
 * by exception type. Spring picks the handler whose declared type is closest to the thrown one. So
 * a ConnectException goes to its own handler rather than the IOException one, and the Exception
 * handler only receives what no narrower handler matches. Most handlers log the message first, but
 * the two validation handlers return without logging.
 */
package com.yk.weixinmp.exception;

import com.yk.weixinmp.result.Result;

import java.io.IOException;
import java.net.ConnectException;

import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(value = NullPointerException.class)
    public Result error(NullPointerException e) {
        log.error("空指针异常:{}", e.getMessage());
        return Result.fail().message("空指针异常！");
    }

    @ExceptionHandler(value = ServiceException.class)
    public Result handle(ServiceException se) {
        log.error("ServiceException:{}", se.getMessage());
        return Result.fail(se.getMessage());
    }

    @ExceptionHandler(value = IOException.class)
    public Result ioError(IOException se) {
        log.error("IOException:{}", se.getMessage());
        return Result.fail(se.getMessage());
    }

    @ExceptionHandler(value = MethodArgumentNotValidException.class)
    public Result handleMethodArgumentNotValidException(MethodArgumentNotValidException ex) {

        BindingResult bindingResult = ex.getBindingResult();
        // Keeps only the first field error's default message. If binding failed with no field
        // errors, the body carries an empty message.
        String sb = "";
        for (FieldError fieldError : bindingResult.getFieldErrors()) {
            sb = fieldError.getDefaultMessage();
            break;
        }

        return Result.fail(sb);
    }

    @ExceptionHandler(value = ConstraintViolationException.class)
    public Result handleConstraintViolationException(ConstraintViolationException ex) {
        // Appends the exception's toString, which starts with its class name, to the fixed prefix.
        return Result.fail("参数校验失败" + ex);
    }

    @ExceptionHandler(value = Exception.class)
    public Result error(Exception e) {
        log.error("访问错误:{}", e.getMessage());
        return Result.fail("访问错误，请联系管理员" + e.getMessage());
    }

    @ExceptionHandler(value = ConnectException.class)
    public Result errorConnectException(ConnectException e) {
        log.error("连接服务器异常:{}", e.getMessage());
        return Result.fail("连接服务器异常,请检查服务器地址");
    }

}
