package com.yk.weixinmp.bean;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 模板消息
 **/
@Data
@Component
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
    private String setuId;
    private String setuFinishedId;
    private String accoDetaId;
}
