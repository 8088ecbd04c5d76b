/*
 * Holder pairing a trade number with a code URL; because of the explicit constructor, it has no
 * no-arg constructor.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

@Data
public class CodeResult {

    private String trad_no;
    private String code_url;

    public CodeResult(String trad_no, String code_url) {
        this.trad_no = trad_no;
        this.code_url = code_url;
    }
}
