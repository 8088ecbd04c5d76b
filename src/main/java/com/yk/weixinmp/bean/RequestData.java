/*
 * Serializable Lombok @Data holder of query parameters. Its strings default to empty rather than
 * null, star_inde defaults to 0 and page_size defaults to 5.
 */
package com.yk.weixinmp.bean;

import java.io.Serializable;

import lombok.Data;

@Data
public class RequestData implements Serializable {
    private String path = "";
    private String open_id = "";
    private String sear_key = "";
    private String star_date = "";
    private String end_date = "";
    private String stat = "";
    private Integer star_inde = 0;
    private Integer page_size = 5;
}
