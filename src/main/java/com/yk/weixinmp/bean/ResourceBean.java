/*
 * Carries one encrypted payload as plain strings: its original type, algorithm, ciphertext,
 * associated data and nonce, with Lombok-generated accessors, equality and toString.
 */
package com.yk.weixinmp.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ResourceBean {
    //原始数据类型
    private String original_type;
    //加密算法
    private String algorithm;
    //数据密文
    private String ciphertext;
    //附加参数
    private String associated_data;
    //加密用随机串
    private String nonce;
}
