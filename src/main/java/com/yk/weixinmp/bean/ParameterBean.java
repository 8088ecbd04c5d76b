/*
 * Holds query filters for a lookup: a search key, a status and a date range. Paging defaults to
 * start index 0 and 10 rows per page unless set.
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
public class ParameterBean {
    //查询条件
    private String sear_key;
    //状态
    private String stat;
    //日期查询起始时间
    private String star_date;
    //日期查询结束日期
    private String end_date;
    //起始索引
    private Integer star_inde=0;
    //每页显示条数
    private Integer page_size=10;
}
