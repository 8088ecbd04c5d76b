/*
 * Turns POSTed JSON bodies into WeChat template messages and sends each one through
 * TemplateMessageService. Each POST handler follows the same order. It takes the recipient openId
 * from the body and a template id from TemplateMessageProperties. It fills a map of template field
 * keys with values shortened by getStr or defaulted to the current time, and sets a jump URL built
 * from ServerParam's base URL. It then sends the message, logs WeChat's response and returns the
 * request body wrapped in Result.ok. Apart from completeBind, whose link is a fixed page, each
 * link carries the record id passed through DESUtil.encrypt. The injected beans and the date
 * formatter are shared by all requests, and no handler writes to them.
 */
package com.yk.weixinmp.controller;

import com.yk.weixinmp.bean.AccoData;
import com.yk.weixinmp.bean.BindBean;
import com.yk.weixinmp.bean.BusiInfo;
import com.yk.weixinmp.bean.DeliInfo;
import com.yk.weixinmp.bean.ServerParam;
import com.yk.weixinmp.bean.SetuInfo;
import com.yk.weixinmp.bean.TemplateData;
import com.yk.weixinmp.bean.TemplateMessageProperties;
import com.yk.weixinmp.bean.WeChatTemplate;
import com.yk.weixinmp.bean.WeixinResponse;
import com.yk.weixinmp.result.Result;
import com.yk.weixinmp.service.TemplateMessageService;
import com.yk.weixinmp.util.DESUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pushNotification")
public class PushNotificationController {
    private static final Logger log = LoggerFactory.getLogger(PushNotificationController.class);

    @Resource
    TemplateMessageService templateMessageService;


    @Resource
    TemplateMessageProperties templateMessageProperties;

    /**
     * Returns the whole TemplateMessageProperties bean, wrapped in Result.ok, so a caller can read
     * the template ids the other handlers send with.
     */
    @GetMapping("/getTemplateMessageProperties")
    public Result getTemplateMessageProperties() {

        return Result.ok(templateMessageProperties);
    }

    /**
     * One formatter instance is used by every request thread. FastDateFormat keeps no per-call
     * mutable state, so concurrent handlers need no locking. Every defaulted time field in this
     * class has the form yyyy-MM-dd HH:mm.
     */
    private final FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm");
    @Resource
    ServerParam serverParam;

    /* Empty values become "---"; values longer than 20 characters are cut to 17 plus "..." */
    private String getStr(String str) {
        // Only null and the empty string map to "---". A whitespace-only value is not matched and
        // passes through unchanged.
        if (str == null || str.equals("")) return "---";
        // For example, a 25-character name keeps characters 0 to 16 and gains "...", giving
        // exactly 20 characters. A value of exactly 20 is kept whole, so the result never exceeds
        // 20.
        if (str.length() > 20) {
            return str.substring(0, 17) + "...";
        }
        return str;
    }

    @PostMapping("/completeBind")
    public Result completeBind(@RequestBody BindBean bindBean) {
        log.info("\u6ce8\u518c\u901a\u77e5\u6a21\u677fid{}", templateMessageProperties.getBindId());
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        // The openId is both the recipient and, through getStr, the character_string6 value. An
        // openId over 20 characters therefore shows shortened in the message while touser keeps it
        // in full.
        weChatTemplate.setTouser(bindBean.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getBindId());
        Map<String, TemplateData> dataMap = new HashMap<>();

        dataMap.put("character_string6", new TemplateData(getStr(bindBean.getOpenId())));
        dataMap.put("phone_number1", new TemplateData(getStr(bindBean.getTel())));
        dataMap.put("thing8", new TemplateData(getStr(bindBean.getName())));
        dataMap.put("thing10", new TemplateData(getStr(bindBean.getEstaName())));
        weChatTemplate.setData(dataMap);
        // Unlike every other handler, the link here is a fixed page with no record id, so DESUtil
        // is not involved.
        weChatTemplate.setUrl(serverParam.getWxServerUrl() + "/successful.html");
        // The send result is not checked. The response only reaches the log, and bindBean is
        // returned whatever WeChat answered.
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("\u5173\u6ce8\u5b8c\u63a8\u9001\uff1a{}\uff0c\u5fae\u4fe1\u7ed3\u679c\uff1a{}", bindBean, weixinResponse);
        return Result.ok(bindBean);
    }

    @PostMapping("/busiInfoSign")
    public Result busiInfoSign(@RequestBody BusiInfo busiInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(busiInfo.getOpenId());

        weChatTemplate.setTemplate_id(templateMessageProperties.getBusiInfoSign());
        Map<String, TemplateData> dataMap = new HashMap<>();
        dataMap.put("character_string2", new TemplateData(getStr(busiInfo.getCode())));
        dataMap.put("thing9", new TemplateData(getStr(busiInfo.getMngName())));
        String getSignTime = busiInfo.getSignTime();
        // A missing sign time is replaced by the current time. A supplied value is used as
        // received and does not go through getStr, so it has no 20-character limit.
        if (getSignTime == null || getSignTime.equals("")) getSignTime = sdf.format(new Date());
        dataMap.put("thing8", new TemplateData(getSignTime));
        weChatTemplate.setData(dataMap);
        // The record id enters the link through DESUtil.encrypt, while open_id is inserted as
        // received. The /#/busi path is shared with busiInfo and busiInfoFinished, so all three
        // messages open the same page for a given id.
        String url = String.format(serverParam.getWxServerUrl() + "/#/busi?id=%s&open_id=%s", DESUtil.encrypt(busiInfo.getId()), busiInfo.getOpenId());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("\u4e1a\u52a1\u5355\u8ba2\u5355\u7b7e\u6536\u63d0\u9192\u63a8\u9001\uff1a{}\uff0c\u5fae\u4fe1\u7ed3\u679c\uff1a{},url\uff1a{}", busiInfo, weixinResponse, url);
        return Result.ok(busiInfo);
    }

    @PostMapping("/busiInfo")
    public Result busiInfo(@RequestBody BusiInfo busiInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(busiInfo.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getBusiId());
        Map<String, TemplateData> dataMap = new HashMap<>();

        dataMap.put("character_string10", new TemplateData(getStr(busiInfo.getCode())));
        dataMap.put("thing4", new TemplateData(getStr(busiInfo.getEstaName())));

        // Cost bypasses getStr. It is never shortened, and a null cost is not replaced by "---".
        dataMap.put("amount9", new TemplateData(busiInfo.getCost()));
        // This field always holds the time of sending; the body supplies no time for it.
        dataMap.put("time13", new TemplateData(sdf.format(new Date())));
        weChatTemplate.setData(dataMap);
        String url = String.format(serverParam.getWxServerUrl() + "/#/busi?id=%s&open_id=%s", DESUtil.encrypt(busiInfo.getId()), busiInfo.getOpenId());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("\u4e1a\u52a1\u5355\u63a8\u9001\u6d88\u606f\u6570\u636e\u63a8\u9001\uff1a{}\uff0c\u5fae\u4fe1\u7ed3\u679c\uff1a{},url\uff1a{}", busiInfo, weixinResponse, url);
        return Result.ok(busiInfo);
    }

    @PostMapping("/busiInfoFinished")
    public Result busiInfoFinished(@RequestBody BusiInfo busiInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(busiInfo.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getBusiFinishedId());
        Map<String, TemplateData> dataMap = new HashMap<>();

        dataMap.put("character_string4", new TemplateData(getStr(busiInfo.getCode())));
        // The item count is joined between two fixed text pieces without getStr, so the text is
        // not shortened. If getItemCoun() returns null, the word null appears in the message.
        dataMap.put("thing2", new TemplateData("\u5171\u8ba1" + busiInfo.getItemCoun() + "\u884c\u8be6\u7ec6\u9879\u76ee"));
        dataMap.put("amount12", new TemplateData(busiInfo.getCost()));
        dataMap.put("thing3", new TemplateData(getStr(busiInfo.getEstaName())));
        dataMap.put("time7", new TemplateData(sdf.format(new Date())));
        weChatTemplate.setData(dataMap);
        String url = String.format(serverParam.getWxServerUrl() + "/#/busi?id=%s&open_id=%s", DESUtil.encrypt(busiInfo.getId()), busiInfo.getOpenId());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("\u4e1a\u52a1\u5355\u5b8c\u5de5\u63a8\u9001\u6570\u636e\uff1a{}\uff0c\u5fae\u4fe1\u7ed3\u679c\uff1a{}", busiInfo, weixinResponse);
        return Result.ok(busiInfo);
    }

    @PostMapping("/deliInfo")
    public Result deliInfo(@RequestBody DeliInfo deliInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(deliInfo.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getDeliId());
        Map<String, TemplateData> dataMap = new HashMap<>();
        dataMap.put("character_string6", new TemplateData(getStr(deliInfo.getCode())));
        dataMap.put("thing8", new TemplateData(getStr(deliInfo.getAddr())));
        String deliDate = deliInfo.getDeliDate();
        // Same defaulting rule as the sign time: an empty or null delivery date becomes the
        // current time, and a supplied one is passed through without shortening.
        if (deliDate == null || deliDate.equals("")) deliDate = sdf.format(new Date());
        dataMap.put("time3", new TemplateData(deliDate));
        dataMap.put("thing5", new TemplateData(getStr(deliInfo.getEstaName())));

        weChatTemplate.setData(dataMap);

        // deliInfo and deliInfoFinished both link to /#/deli with the encrypted delivery id, so
        // both notifications open the same record page.
        String url = String.format(serverParam.getWxServerUrl() + "/#/deli?id=%s&open_id=%s", DESUtil.encrypt(deliInfo.getId()), deliInfo.getOpenId());
        weChatTemplate.setUrl(url);

        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);

        log.info("\u9001\u8d27\u5355\u63a8\u9001\u6570\u636e\uff1a {}\uff0c\u63a8\u9001\u7ed3\u679c\uff1a{}", deliInfo, weixinResponse);

        return Result.ok(deliInfo);
    }

    @PostMapping("/deliInfoFinished")
    public Result deliInfoFinished(@RequestBody DeliInfo deliInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(deliInfo.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getDeliFinishedId());
        Map<String, TemplateData> dataMap = new HashMap<>();
        // The signer's name, order code and address are each cut to 20 characters by getStr, but
        // the sign time below is not.
        dataMap.put("thing3", new TemplateData(getStr(deliInfo.getSignName())));
        dataMap.put("character_string2", new TemplateData(getStr(deliInfo.getCode())));
        dataMap.put("thing4", new TemplateData(getStr(deliInfo.getAddr())));
        String getSignTime = deliInfo.getSignTime();
        if (getSignTime == null || getSignTime.equals("")) getSignTime = sdf.format(new Date());
        dataMap.put("thing8", new TemplateData(getSignTime));

        weChatTemplate.setData(dataMap);
        String url = String.format(serverParam.getWxServerUrl() + "/#/deli?id=%s&open_id=%s", DESUtil.encrypt(deliInfo.getId()), deliInfo.getOpenId());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("\u9001\u8d27\u5355\u7b7e\u6536\u63a8\u9001\u6570\u636e\uff1a {}\uff0c\u63a8\u9001\u7ed3\u679c\uff1a{}", deliInfo, weixinResponse);
        return Result.ok(deliInfo);
    }


    @PostMapping("/setuInfo")
    public Result setuInfo(@RequestBody SetuInfo setuInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(setuInfo.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getSetuId());
        Map<String, TemplateData> dataMap = new HashMap<>();
        dataMap.put("character_string2", new TemplateData(getStr(setuInfo.getCode())));
        dataMap.put("thing5", new TemplateData(getStr(setuInfo.getAddr())));
        dataMap.put("thing8", new TemplateData(getStr(setuInfo.getEstaName())));
        String billTime = setuInfo.getBillTime();
        // A missing bill time becomes the current time. A supplied one is used verbatim.
        if (billTime == null || billTime.equals("")) billTime = sdf.format(new Date());
        dataMap.put("time6", new TemplateData(billTime));

        weChatTemplate.setData(dataMap);
        // setuInfo and setuInfoFinished share the /#/setu link pattern with the encrypted setup
        // id.
        String url = String.format(serverParam.getWxServerUrl() + "/#/setu?id=%s&open_id=%s", DESUtil.encrypt(setuInfo.getId()), setuInfo.getOpenId());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("\u5b89\u88c5\u5355\u63a8\u9001\u6570\u636e\uff1a {}\uff0c\u63a8\u9001\u7ed3\u679c\uff1a{}", setuInfo, weixinResponse);
        return Result.ok(setuInfo);
    }

    @PostMapping("/setuInfoFinished")
    public Result setuInfoFinished(@RequestBody SetuInfo setuInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(setuInfo.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getSetuFinishedId());
        Map<String, TemplateData> dataMap = new HashMap<>();
        dataMap.put("character_string1", new TemplateData(getStr(setuInfo.getCode())));
        dataMap.put("thing4", new TemplateData(getStr(setuInfo.getEstaName())));
        dataMap.put("thing2", new TemplateData(getStr(setuInfo.getAddr())));
        String compTime = setuInfo.getCompTime();
        // A missing completion time falls back to the current time, as in the other handlers.
        if (compTime == null || compTime.equals("")) compTime = sdf.format(new Date());
        dataMap.put("time3", new TemplateData(compTime));
        weChatTemplate.setData(dataMap);
        String url = String.format(serverParam.getWxServerUrl() + "/#/setu?id=%s&open_id=%s", DESUtil.encrypt(setuInfo.getId()), setuInfo.getOpenId());
        weChatTemplate.setUrl(url);

        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("\u5b89\u88c5\u5355\u5b8c\u5de5\u63a8\u9001\u6570\u636e\uff1a {}\uff0c\u63a8\u9001\u7ed3\u679c\uff1a{}", setuInfo, weixinResponse);
        return Result.ok(setuInfo);
    }

    @PostMapping("/accoDeta")
    public Result accoDeta(@RequestBody AccoData accoDeta) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(accoDeta.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getAccoDetaId());
        Map<String, TemplateData> dataMap = new HashMap<>();
        dataMap.put("thing2", new TemplateData(getStr(accoDeta.getEstaName())));
        String starDate = accoDeta.getStarDate();
        // A missing start date falls back to the fixed default start, so the statement range
        // becomes open-ended from that point.
        if (starDate == null || starDate.equals("")) starDate = "2000-01-01";
        String endDate = accoDeta.getEndDate();
        if (endDate == null || endDate.equals("")) endDate = sdf.format(new Date());
        // Both ends are joined with "~". When both are missing, the range is the fixed default
        // start, which has no time part, followed by the current time in yyyy-MM-dd HH:mm.
        dataMap.put("time3", new TemplateData(starDate + "~" + endDate));
        dataMap.put("amount4", new TemplateData(accoDeta.getCost()));
        dataMap.put("time15", new TemplateData(sdf.format(new Date())));
        weChatTemplate.setData(dataMap);
        // Unlike the other links, this one carries the encrypted paraId rather than a record id.
        // It also adds openId and cost as received, so the cost appears both in amount4 and in the
        // URL.
        String url = String.format(serverParam.getWxServerUrl() + "/#/acc?para_id=%s&open_id=%s&cost=%s", DESUtil.encrypt(accoDeta.getParaId()), accoDeta.getOpenId(), accoDeta.getCost());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("\u5bf9\u5e10\u63a8\u9001\u4fe1\u606f\u63a8\u9001\u6570\u636e\uff1a {}\uff0c\u63a8\u9001\u7ed3\u679c\uff1a{}", accoDeta, weixinResponse);
        return Result.ok(accoDeta);
    }

}
