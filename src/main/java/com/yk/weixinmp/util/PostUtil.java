/*
 * Sends requests to a remote management server. Each endpoint URL is built by formatting the
 * template from serverParam.getServerUrl() with an endpoint name such as "LogAdd.ihtm". Calls made
 * with form parameters go through the static postMethod, which never throws and instead returns a
 * fallback response carrying an error message. Commadd and QueryKeyword post bean objects
 * directly, so the body format is chosen by RestTemplate's message converters. obj2Map turns any
 * object's own fields into a form map by reflection.
 */
package com.yk.weixinmp.util;

import com.yk.weixinmp.bean.CommAddBean;
import com.yk.weixinmp.bean.KeyBean;
import com.yk.weixinmp.bean.ServerParam;
import com.yk.weixinmp.bean.ServerResponseBean;

import java.lang.reflect.Field;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class PostUtil {
    private static final Logger log = LoggerFactory.getLogger(PostUtil.class);
    @Resource
    RestTemplate restTemplate;
    @Resource
    ServerParam serverParam;

    // POST请求方式提交参数
    public static ServerResponseBean postMethod(MultiValueMap<String, Object> postParameters, String url, RestTemplate restTemplate) {

        // 构建请求头
        HttpHeaders headers = new HttpHeaders();
        // Parameters are sent as a form-encoded body rather than as a serialized object.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        // 组装请求体
        HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(postParameters, headers);
        // A fallback response is prepared in advance: if the post throws, this object, carrying
        // the timeout message, is what the caller gets.
        ServerResponseBean serverResponseBean = new ServerResponseBean();
        serverResponseBean.setErrMsg("管理易服务器超时，请联系管理员");
        try {
            serverResponseBean = restTemplate.postForObject(url, httpEntity, ServerResponseBean.class);
            return serverResponseBean;
        } catch (Exception e) {
            log.error("{}", e);
        }finally {
            // The return in finally decides the result. It is the server's response if the post
            // succeeded, or the fallback object if the post threw.
            return serverResponseBean;
        }
    }

    public ServerResponseBean Commadd(CommAddBean commAddBean) {
        // Assumes the template has a %s placeholder. For example, a base URL ending in "%s"
        // becomes that base followed by "CommAdd.ihtm".
        String url = String.format(serverParam.getServerUrl(), "CommAdd.ihtm");
        // Unlike postMethod, any RestTemplate exception here propagates to the caller.
        ResponseEntity<ServerResponseBean> responseEntity = restTemplate.postForEntity(url, commAddBean, ServerResponseBean.class);
        ServerResponseBean body = responseEntity.getBody();
        return body;
    }

    /**
     * 用户绑定
     *
     * @param id     用户ID
     * @param openId 微信openId
     * @return 服务器响应
     */
    public ServerResponseBean ClieUserBind(String id, String openId) {
        // Insertion-ordered map, so fields go out in the order they are added.
        MultiValueMap<String, Object> postParameters = new LinkedMultiValueMap<>();
        postParameters.add("id", id);
        postParameters.add("open_id", openId);
        String url = String.format(serverParam.getServerUrl(), "ClieUserBind.ihtm");
        return postMethod(postParameters, url, restTemplate);
    }

    public ServerResponseBean LogAdd(String id, String type, String cost, String trad_no) {
        MultiValueMap<String, Object> postParameters = new LinkedMultiValueMap<>();
        postParameters.add("id", id);
        postParameters.add("type", type);
        postParameters.add("cost", cost);
        postParameters.add("trad_no", trad_no);
        String url = String.format(serverParam.getServerUrl(), "LogAdd.ihtm");
        return postMethod(postParameters, url, restTemplate);
    }

    public ServerResponseBean ReceAdd(String id, String openId, Integer cost, String mark,String trad_no,String tran_id,String type) {
        MultiValueMap<String, Object> postParameters = new LinkedMultiValueMap<>();
        postParameters.add("id", id);
        postParameters.add("open_id", openId);
        postParameters.add("cost", cost);
        postParameters.add("mark", mark);
        postParameters.add("type", type);
        postParameters.add("trad_no", trad_no);
        postParameters.add("tran_id", tran_id);
        String url = String.format(serverParam.getServerUrl(), "ReceAdd.ihtm");
        // Logs the full payment parameters before sending them.
        log.info("支付推送{}", postParameters);
        return postMethod(postParameters, url, restTemplate);
    }

    /**
     * 会员解绑
     *
     * @param openId
     * @return
     */
    public ServerResponseBean Clieuserunbind(String openId) {
        MultiValueMap<String, Object> postParameters = new LinkedMultiValueMap<>();
        postParameters.add("open_id", openId);
        String url = String.format(serverParam.getServerUrl(), "ClieUserUnBind.ihtm");
        return postMethod(postParameters, url, restTemplate);
    }

    /**
     * 查询关键字
     *
     * @param msg  关键字
     * @param type 类型
     * @return 成功时返回数据，否则返回错误信息
     */
    public String QueryKeyword(String msg, String type) {
        KeyBean keyBean = new KeyBean();
        keyBean.setMsg(msg);
        keyBean.setType(type);
        String url = String.format(serverParam.getServerUrl(), "KeyRepl.ihtm");
        // A null body or null data makes the calls below throw NullPointerException. That
        // exception, or any RestClientException, returns the fixed connection-timeout text rather
        // than throwing.
        try {
            ResponseEntity<ServerResponseBean> responseEntity = restTemplate.postForEntity(url, keyBean, ServerResponseBean.class);
            ServerResponseBean serverResponseBean = responseEntity.getBody();
            log.info("关键字：{}，返回结果:{}", msg, serverResponseBean);
            // Returns the data as a string on "OK"; any other stat returns the server's error
            // message instead.
            if ("OK".equals(serverResponseBean.getStat())) {
                return serverResponseBean.getData().toString();
            } else {
                return serverResponseBean.getErrMsg();
            }
        } catch (NullPointerException | RestClientException e) {
            return "连接超时";
        }

    }

    // 将对象类转换成MultiValueMap
    public static MultiValueMap<String, Object> obj2Map(Object obj) {
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
        Class clazz = obj.getClass();
        // Only fields declared on the runtime class itself are read, static ones included;
        // inherited fields are not. A null obj throws before this line.
        Field[] fields = clazz.getDeclaredFields();
        try {
            for (Field field : fields) {
                field.setAccessible(true);
                // Each field contributes exactly one value under its Java field name, and a null
                // field value is added as null.
                map.add(field.getName(), field.get(obj));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If reading a field fails, the loop stops and the map holds only the fields read so far.
        return map;
    }
}
