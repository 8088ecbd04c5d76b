/*
 * Package-private holder of three string fields; Lombok generates accessors.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

@Data
class AccoDetaData {
    private String estaName;
    private String cost;
    private String mark;
}
