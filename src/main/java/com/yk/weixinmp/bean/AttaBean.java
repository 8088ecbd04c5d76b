package com.yk.weixinmp.bean;

import lombok.Data;

/** 评价附件 */
@Data
public class AttaBean {
}
