/*
 * Forwards payment events to a backend server as form posts through a shared RestTemplate, one
 * method per endpoint. The server URL from ServerParam is used as a format pattern, and the
 * endpoint name fills its first placeholder. The reply is mapped into ServerResponseBean.
 */
package com.yk.weixinmp.service;

import com.yk.weixinmp.bean.ServerParam;
import com.yk.weixinmp.bean.ServerResponseBean;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class RequestYkService {
    private static final Logger log = LoggerFactory.getLogger(RequestYkService.class);
    @Resource
    RestTemplate restTemplate;

    @Resource
    ServerParam serverParam;


    public ServerResponseBean LogAdd(String id, String open_id, String type, String cost, String trad_no) {
        String url = String.format(serverParam.getServerUrl(), "LogAdd.ihtm");

        // A MultiValueMap body makes RestTemplate send the fields form-encoded rather than as
        // JSON.
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();

        params.add("id", id);
        params.add("open_id", open_id);
        params.add("type", type);
        params.add("cost", cost);
        params.add("trad_no", trad_no);
        // Logs before sending, so the fields are recorded even if the post throws.
        log.warn("支付成功前推送:{},url:{}", params, url);
        return restTemplate.postForObject(url, params, ServerResponseBean.class);
    }

    public ServerResponseBean ReceAdd(String open_id, String cost, String trad_no, String tran_id, String pay_time) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        String url = String.format(serverParam.getServerUrl(), "ReceAdd.ihtm");
        params.add("open_id", open_id);
        params.add("tran_id", tran_id);
        params.add("cost", cost);
        params.add("trad_no", trad_no);
        params.add("pay_time", pay_time);

        ServerResponseBean forObject = restTemplate.postForObject(url, params, ServerResponseBean.class);
        // Logged only after the call returns, so a failed post leaves no log line from this
        // method.
        log.warn("支付成功后推送:{}:结果：{}", params, forObject);
        return forObject;
    }
}
