/*
 * Maps a JSON reply into fields. Jackson uses the @JsonProperty names to match snake_case keys
 * such as errcode and errmsg to camelCase fields. The setters carry the same names, so
 * deserialization writes through them.
 */
package com.yk.weixinmp.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class WxJsonBean {

    @JsonProperty("ticket")
    private String ticket;
    /**
     * Integer rather than int, so a reply without errcode leaves this null instead of 0.
     */
    @JsonProperty("errcode")
    private Integer errCode;
    @JsonProperty("errmsg")
    private String errMsg;
    /**
     * Kept as a String; Jackson by default also accepts a numeric JSON value here and stores its
     * text.
     */
    @JsonProperty("expire_seconds")
    private String expire_seconds;
    @JsonProperty("url")
    private String url;
    /**
     * Has no annotation, but the name setTemplate_id already maps to the key template_id.
     */
    private String template_id;

    public String getTicket() {
        return ticket;
    }

    public Integer getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getExpire_seconds() {
        return expire_seconds;
    }

    public String getUrl() {
        return url;
    }

    public String getTemplate_id() {
        return template_id;
    }

    @JsonProperty("ticket")
    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    @JsonProperty("errcode")
    public void setErrCode(Integer errCode) {
        this.errCode = errCode;
    }

    @JsonProperty("errmsg")
    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @JsonProperty("expire_seconds")
    public void setExpire_seconds(String expire_seconds) {
        this.expire_seconds = expire_seconds;
    }

    @JsonProperty("url")
    public void setUrl(String url) {
        this.url = url;
    }

    public void setTemplate_id(String template_id) {
        this.template_id = template_id;
    }

}
