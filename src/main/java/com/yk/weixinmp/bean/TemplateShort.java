/*
 * Holds a short template id with its keyword names, plus a title, content and full template id.
 * The two-argument constructor leaves those last three null.
 */
package com.yk.weixinmp.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TemplateShort {
  private String template_id_short;
  private String[] keyword_name_list;
  private String title;
  private String content;
  private String template_id;

  public TemplateShort(String template_id_short, String[] keyword_name_list) {
    this.template_id_short = template_id_short;
    this.keyword_name_list = keyword_name_list;
  }
}
