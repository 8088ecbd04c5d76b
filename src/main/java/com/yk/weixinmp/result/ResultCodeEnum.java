/*
 * Each constant pairs an integer code with its text. Lombok's @Getter exposes both for
 * Result.build to copy.
 */
package com.yk.weixinmp.result;

import lombok.Getter;

/**
 * 统一返回结果状态信息类
 */
@Getter
public enum ResultCodeEnum {

    SUCCESS(200, "成功"),
    FAIL(201, "失败"),
    FETCH_ACCESSTOKEN_FAILD(218, "获取accessToken失败");

    private final Integer code;

    private final String message;

    ResultCodeEnum(Integer code, String message) {
        this.code = code;
        this.message = message;
    }
}
