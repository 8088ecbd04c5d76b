/*
 * Holds template identifiers read from configuration keys under the "template" prefix. Spring Boot
 * registers it as a component and fills each field through its setter during binding, so any bean
 * that injects it sees the configured values. Lombok's @Data adds equals, hashCode and toString,
 * and skips the getters and setters written below because they already exist. A key missing from
 * configuration leaves its field null.
 */
package com.yk.weixinmp.bean;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 模板消息
 **/
@Component
@Data
@ConfigurationProperties(prefix = "template")
public class TemplateMessageProperties {
      /**
       * 业务
       */
      private String busiId;
      /**
       * 业务处理完成
       */
      private String busiFinishedId;
      /**
       * 配送
       */
      private String deliId;
      /**
       * 配送处理完成
       */
      private String deliFinishedId;
      /**
       * These five fields bind the same way as the ones above, each from its own key under the
       * prefix. For example, setuId reads template.setuId, and relaxed binding also accepts the
       * dashed form template.setu-id.
       */
      private String setuId;
      private String setuFinishedId;
      private String accoDetaId;
      private String bindId;
      private String busiInfoSign;

  /**
   * Getters expose the bound values to callers; binding itself does not need them.
   */
  public String getBusiId() {
    return busiId;
  }

  public String getBusiFinishedId() {
    return busiFinishedId;
  }

  public String getDeliId() {
    return deliId;
  }

  public String getDeliFinishedId() {
    return deliFinishedId;
  }

  public String getSetuId() {
    return setuId;
  }

  public String getSetuFinishedId() {
    return setuFinishedId;
  }

  public String getAccoDetaId() {
    return accoDetaId;
  }

  public String getBindId() {
    return bindId;
  }

  public String getBusiInfoSign() {
    return busiInfoSign;
  }

  /**
   * The binder applies values through these setters, so removing one would stop its key from
   * reaching the field.
   */
  public void setBusiId(String busiId) {
    this.busiId = busiId;
  }

  public void setBusiFinishedId(String busiFinishedId) {
    this.busiFinishedId = busiFinishedId;
  }

  public void setDeliId(String deliId) {
    this.deliId = deliId;
  }

  public void setDeliFinishedId(String deliFinishedId) {
    this.deliFinishedId = deliFinishedId;
  }

  public void setSetuId(String setuId) {
    this.setuId = setuId;
  }

  public void setSetuFinishedId(String setuFinishedId) {
    this.setuFinishedId = setuFinishedId;
  }

  public void setAccoDetaId(String accoDetaId) {
    this.accoDetaId = accoDetaId;
  }

  public void setBindId(String bindId) {
    this.bindId = bindId;
  }

  public void setBusiInfoSign(String busiInfoSign) {
    this.busiInfoSign = busiInfoSign;
  }
}
