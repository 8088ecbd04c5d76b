/*
 * Holds one comment submission: ids, relation type, five separate star ratings as strings, text,
 * and a list of attachments; Lombok generates accessors.
 */
package com.yk.weixinmp.bean;

import java.util.List;

import lombok.Data;

@Data
public class CommAddBean {
    private String open_id;
    private String rela_id;
    private String rela_type;
    private String star_qual;
    private String star_spee;
    private String star_atti;
    private String star_abil;
    private String star_desi;
    private String cont;
    private List<AttaBean> atta;
}
