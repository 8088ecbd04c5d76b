/*
 * Plain Lombok data holder pairing an id string with its QR code URL.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

/** 生成的公众号二维码 */
@Data
public class GenerateQrCode {
    private String id;
    private String qrCodeUrl;
}
