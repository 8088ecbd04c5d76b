/*
 * Talks to the WeChat template-message API and keeps the template ids held in
 * TemplateMessageProperties in step with the account. ListTemplate fetches the account's private
 * templates and maps each known title onto the matching id property. It then calls
 * setTemplateMessageProperties, which adds a template for each property still null. Running them
 * in that order reuses existing templates instead of adding duplicates. sendTemplateMessage and
 * addTemplate take the access token from WxMpProperties, while ListTemplate uses the token passed
 * in.
 */
package com.yk.weixinmp.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.yk.weixinmp.bean.TemplateMessageProperties;
import com.yk.weixinmp.bean.TemplateShort;
import com.yk.weixinmp.bean.WeChatTemplate;
import com.yk.weixinmp.bean.WeixinResponse;
import com.yk.weixinmp.bean.WxJsonBean;
import com.yk.weixinmp.bean.WxMpProperties;
import com.yk.weixinmp.service.TemplateMessageService;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
class TemplateMessageServiceImpl implements TemplateMessageService {
    private final static Logger log = LoggerFactory.getLogger(TemplateMessageServiceImpl.class);

    @Resource
    RestTemplate restTemplate;

    @Resource
    WxMpProperties wxMpProperties;

    @Resource
    TemplateMessageProperties templateMessageProperties;

    /**
     * 发送模板消息
     *
     * @param weChatTemplate 模板信息
     * @return 发送结果
     */
    @Override
    public WeixinResponse sendTemplateMessage(WeChatTemplate weChatTemplate) {
        // The access token goes into the query string. The empty map passed below supplies URI
        // variables, and the URL has no braces for it to fill.
        String url = String.format("https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=%s", wxMpProperties.getAccessToken());
        WeixinResponse weixinResponse = restTemplate.postForObject(url, weChatTemplate, WeixinResponse.class, new HashMap<>());

        return weixinResponse;
    }

    /**
     * Returns false only when the first template cannot be created, and in that case the others
     * are not tried. The remaining additions set whatever template_id comes back without a check.
     */
    public boolean setTemplateMessageProperties() {
        if (templateMessageProperties.getBusiInfoSign() == null) {
            // The same first argument, 45715, is used again below with a different keyword list.
            // ListTemplate tells the two resulting templates apart by their content.
            WxJsonBean wxJsonBean = addTemplate(new TemplateShort("45715", new String[]{"订单号", "业务员", "签收时间"})/*对应模板45715*/);
            log.info("生成业务单签收提醒");
            if (wxJsonBean.getTemplate_id() == null) {
                log.error("生成业务单签收提醒失败:{}", wxJsonBean);
                return false;
            }
            templateMessageProperties.setBusiInfoSign(wxJsonBean.getTemplate_id());
        }
        if (templateMessageProperties.getBusiId() == null) {
            log.info("生成客户新订单处理通知");
            templateMessageProperties.setBusiId(addTemplate(new TemplateShort("48379", new String[]{"订单编号", "客户名称", "订单金额", "下单时间"})/*48379*/).getTemplate_id());
        }
        if (templateMessageProperties.getBusiFinishedId() == null) {
            log.info("生成订单已完成通知");
            templateMessageProperties.setBusiFinishedId(addTemplate(new TemplateShort("49060", new String[]{"订单编号", "客户名称", "订单金额", "完成时间", "订单类型"})/*49060*/).getTemplate_id());
        }
        if (templateMessageProperties.getDeliId() == null) {
            log.info("生成订单已发货通知");
            templateMessageProperties.setDeliId(addTemplate(new TemplateShort("46037", new String[]{"送货单号", "客户名称", "发货时间", "收货地址"})/*46037*/).getTemplate_id());
        }
        if (templateMessageProperties.getDeliFinishedId() == null) {
            log.info("生成订单签收提醒通知");
            templateMessageProperties.setDeliFinishedId(addTemplate(new TemplateShort("45715", new String[]{"订单号", "收货人", "收货地址", "签收时间"})/*45715*/).getTemplate_id());
        }
        if (templateMessageProperties.getSetuId() == null) {
            log.info("生成安装预约成功通知");
            templateMessageProperties.setSetuId(addTemplate(new TemplateShort("45265", new String[]{"安装单号", "客户名称", "安装地址", "预约时间"})/*45265*/).getTemplate_id());
        }
        if (templateMessageProperties.getSetuFinishedId() == null) {
            log.info("生成安装订单已完成通知");
            templateMessageProperties.setSetuFinishedId(addTemplate(new TemplateShort("52599", new String[]{"安装单号", "客户名称", "安装地址", "完成时间"})/*52599*/).getTemplate_id());
        }
        if (templateMessageProperties.getAccoDetaId() == null) {
            log.info("生成账单生成通知");
            templateMessageProperties.setAccoDetaId(addTemplate(new TemplateShort("45323", new String[]{"客户名称", "账单期间", "账单时间", "本期账单"})/*45323*/).getTemplate_id());
        }
        if (templateMessageProperties.getBindId() == null) {
            log.info("生成用户注册成功通知");
            templateMessageProperties.setBindId(addTemplate(new TemplateShort("50810", new String[]{"用户ID", "注册手机号", "申请人", "客户名称"})/*50810*/).getTemplate_id());
        }
        return true;
    }

    @Override
    public void ListTemplate(String accessToken) {
        // The reply is read as a generic JSON object so that an error reply, which has no
        // template_list, can be detected below.
        JSONObject forObject = restTemplate.getForObject("https://api.weixin.qq.com/cgi-bin/template/get_all_private_template?access_token=" + accessToken, JSONObject.class);
        JSONArray templateList = forObject.getJSONArray("template_list");
        if (templateList == null) {
            log.error("获取模板列表失败:{}", forObject);
            return;
        }
        // Each entry is mapped by field name into TemplateShort. Titles outside the cases below
        // are ignored, and a later entry with the same title overwrites an earlier one.
        List<TemplateShort> javaList = templateList.toJavaList(TemplateShort.class);
        for (TemplateShort templateShort : javaList) {
            switch (templateShort.getTitle()) {
                case "客户新订单处理通知":
                    templateMessageProperties.setBusiId(templateShort.getTemplate_id());
                    break;
                case "订单已完成通知":
                    templateMessageProperties.setBusiFinishedId(templateShort.getTemplate_id());
                    break;
                case "订单已发货通知":
                    templateMessageProperties.setDeliId(templateShort.getTemplate_id());
                    break;
                case "订单签收提醒":
                    // Strips each ':{{...}}' placeholder and its newline, leaving the keyword
                    // names joined. For example
                    // '订单号:{{keyword1.DATA}}\n业务员:{{keyword2.DATA}}\n签收时间:{{keyword3.DATA}}\n'
                    // becomes '订单号业务员签收时间', which matches the template added for BusiInfoSign.
                    if (templateShort.getContent().replaceAll(":\\{\\{.*?\\}\\}\\n", "").equals("订单号业务员签收时间")) {
                        templateMessageProperties.setBusiInfoSign(templateShort.getTemplate_id());
                    } else {//订单号收货人收货地址签收时间
                        templateMessageProperties.setDeliFinishedId(templateShort.getTemplate_id());
                    }
                    break;
                case "安装预约成功通知":
                    templateMessageProperties.setSetuId(templateShort.getTemplate_id());
                    break;
                case "安装订单已完成通知":
                    templateMessageProperties.setSetuFinishedId(templateShort.getTemplate_id());
                    break;
                case "账单生成通知":
                    templateMessageProperties.setAccoDetaId(templateShort.getTemplate_id());
                    break;
                case "用户注册成功通知":
                    templateMessageProperties.setBindId(templateShort.getTemplate_id());
            }
        }
        // Logged before any additions, so the log shows which ids came from the account's existing
        // templates.
        log.info("templateMessageProperties:{}", templateMessageProperties);
        //添加模板
        setTemplateMessageProperties();
    }

    /**
     * Registers a template in the account from its short id and keyword list. The callers read
     * template_id from the reply.
     */
    private WxJsonBean addTemplate(TemplateShort ts) {
        return restTemplate.postForObject("https://api.weixin.qq.com/cgi-bin/template/api_add_template?access_token=" + wxMpProperties.getAccessToken(), ts, WxJsonBean.class);
    }

}
