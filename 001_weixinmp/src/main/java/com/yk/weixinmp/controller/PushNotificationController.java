package com.yk.weixinmp.controller;

import com.yk.weixinmp.bean.AccoData;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Resource
    ServerParam serverParam;

    @PostMapping("/busiInfo")
    public Result busiInfo(@RequestBody BusiInfo busiInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(busiInfo.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getBusiId());
        Map<String, TemplateData> dataMap = new HashMap<>();
        String firstValue = busiInfo.getEstaName() + "：" + busiInfo.getLinkMan() + "您好！您有一份新订单，我司已安排车间制作，单号：" + busiInfo.getCode();
        dataMap.put("first", new TemplateData(firstValue, "#173177"));
        dataMap.put("keyword1", new TemplateData("共计"+ busiInfo.getItemCoun() + "行详细项目"));
        dataMap.put("keyword2", new TemplateData(busiInfo.getCost()));
        dataMap.put("keyword3", new TemplateData(sdf.format(new Date())));
        dataMap.put("keyword4", new TemplateData(busiInfo.getEstaName() + ":" + busiInfo.getPhon()));
        dataMap.put("keyword5", new TemplateData(busiInfo.getAddr()));
        dataMap.put("remark", new TemplateData("请注意查收", "#173177"));
        weChatTemplate.setData(dataMap);
        String url = String.format(serverParam.getWxServerUrl() + "/#/busi?id=%s&open_id=%s", DESUtil.encrypt(busiInfo.getId()),busiInfo.getOpenId());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("业务单推送消息数据推送：{}，微信结果：{},url：{}", busiInfo , weixinResponse,url);
        return Result.ok(busiInfo);
    }

    @PostMapping("/busiInfoFinished")
    public Result busiInfoFinished(@RequestBody BusiInfo busiInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(busiInfo.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getBusiFinishedId());
        Map<String, TemplateData> dataMap = new HashMap<>();
        String firstValue = busiInfo.getEstaName() + "：" + busiInfo.getLinkMan() + "您好！您在业务单" + busiInfo.getDate() + "下的订单已经完工，单号：" + busiInfo.getCode();
        dataMap.put("first", new TemplateData(firstValue, "#173177"));
        dataMap.put("keyword1", new TemplateData(busiInfo.getCost()));
        dataMap.put("keyword2", new TemplateData("共计"+ busiInfo.getItemCoun() + "行详细项目"));
        dataMap.put("keyword3", new TemplateData(sdf.format(new Date())));
        dataMap.put("keyword4", new TemplateData(busiInfo.getEstaName() + ":" + busiInfo.getPhon() + "\n" + busiInfo.getAddr()));
        dataMap.put("remark", new TemplateData("请注意查收", "#173177"));
        weChatTemplate.setData(dataMap);
        String url = String.format(serverParam.getWxServerUrl() + "/#/busi?id=%s&open_id=%s", DESUtil.encrypt(busiInfo.getId()),busiInfo.getOpenId());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("业务单完工推送数据：{}，微信结果：{}", busiInfo, weixinResponse);
        return Result.ok(busiInfo);
    }

    @PostMapping("/deliInfo")
    public Result deliInfo(@RequestBody DeliInfo deliInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(deliInfo.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getDeliId());
        Map<String, TemplateData> dataMap = new HashMap<>();
        String firstValue = deliInfo.getEstaName() + "： " + deliInfo.getLinkMan() + "您好！您单号" + deliInfo.getBbCode() + "的订单已经出库，正在送货途中，敬请耐心等待，谢谢合作！";
        dataMap.put("first", new TemplateData(firstValue, "#173177"));
        dataMap.put("keyword1", new TemplateData(deliInfo.getCode()));
        dataMap.put("keyword2", new TemplateData(deliInfo.getDeliMode()));
        dataMap.put("keyword3", new TemplateData(deliInfo.getAddr()));
        dataMap.put("keyword4", new TemplateData(deliInfo.getDeliDate()));
        dataMap.put("remark", new TemplateData("请注意查收", "#173177"));
        weChatTemplate.setData(dataMap);
        String url = String.format(serverParam.getWxServerUrl() + "/#/deli?id=%s&open_id=%s", DESUtil.encrypt(deliInfo.getId()), deliInfo.getOpenId());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("送货单推送数据： {}，推送结果：{}", deliInfo, weixinResponse);
        return Result.ok(deliInfo);
    }

    @PostMapping("/deliInfoFinished")
    public Result deliInfoFinished(@RequestBody DeliInfo deliInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(deliInfo.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getDeliFinishedId());
        Map<String, TemplateData> dataMap = new HashMap<>();
        String firstValue = deliInfo.getEstaName() + "：" + deliInfo.getLinkMan() + "您好！您的货物签收成功！";
        dataMap.put("first", new TemplateData(firstValue, "#173177"));
        dataMap.put("keyword1", new TemplateData(deliInfo.getSignName()));
        dataMap.put("keyword2", new TemplateData(deliInfo.getCode()));
        dataMap.put("keyword3", new TemplateData(deliInfo.getDeliMode()));
        dataMap.put("keyword4", new TemplateData(deliInfo.getAddr()));
        dataMap.put("keyword5", new TemplateData(deliInfo.getDeliDate()));
        dataMap.put("remark", new TemplateData("请注意查收", "#173177"));
        weChatTemplate.setData(dataMap);
        String url = String.format(serverParam.getWxServerUrl() + "/#/deli?id=%s&open_id=%s", DESUtil.encrypt(deliInfo.getId()),deliInfo.getOpenId());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("发送数据：{}",weChatTemplate);
        log.info("送货单签收推送数据： {}，推送结果：{}", deliInfo, weixinResponse);
        return Result.ok(deliInfo);
    }


    @PostMapping("/setuInfo")
    public Result setuInfo(@RequestBody SetuInfo setuInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(setuInfo.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getSetuId());
        Map<String, TemplateData> dataMap = new HashMap<>();
        String firstValue = setuInfo.getEstaName() + "：" + setuInfo.getLinkMan() + "您好！您在业务单" + setuInfo.getBbCode() + "下的订单已经完工，已经准备安装";
        dataMap.put("first", new TemplateData(firstValue, "#173177"));
        dataMap.put("keyword1", new TemplateData(setuInfo.getCode()));
        dataMap.put("keyword2", new TemplateData(setuInfo.getAddr()));
        dataMap.put("keyword3", new TemplateData(setuInfo.getRequ()));
        dataMap.put("keyword4", new TemplateData(setuInfo.getBillTime()));
        dataMap.put("keyword5", new TemplateData(setuInfo.getPlanTime()));
        dataMap.put("remark", new TemplateData("请注意查收", "#173177"));
        weChatTemplate.setData(dataMap);
        String url = String.format(serverParam.getWxServerUrl() + "/#/setu?id=%s&open_id=%s", DESUtil.encrypt(setuInfo.getId()),setuInfo.getOpenId());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("安装单发送数据：{}",weChatTemplate);
        log.info("安装单推送数据： {}，推送结果：{}", setuInfo, weixinResponse);
        return Result.ok(setuInfo);
    }

    @PostMapping("/setuInfoFinished")
    public Result setuInfoFinished(@RequestBody SetuInfo setuInfo) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(setuInfo.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getSetuFinishedId());
        Map<String, TemplateData> dataMap = new HashMap<>();
        String firstValue = setuInfo.getEstaName() + "：" + setuInfo.getLinkMan() + "您好！您的安装业务已经完工，请验收！";
        dataMap.put("first", new TemplateData(firstValue, "#173177"));
        dataMap.put("keyword1", new TemplateData(setuInfo.getCode()));
        dataMap.put("keyword2", new TemplateData(setuInfo.getAddr()));
        dataMap.put("keyword3", new TemplateData(setuInfo.getRequ()));
        dataMap.put("keyword4", new TemplateData(setuInfo.getBillTime()));
        dataMap.put("keyword5", new TemplateData(setuInfo.getCompTime()));
        dataMap.put("remark", new TemplateData("请注意查收", "#173177"));
        weChatTemplate.setData(dataMap);
        String url = String.format(serverParam.getWxServerUrl() + "/#/setu?id=%s&open_id=%s", DESUtil.encrypt(setuInfo.getId()),setuInfo.getOpenId());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("安装单完工推送数据： {}，推送结果：{}", setuInfo, weixinResponse);
        return Result.ok(setuInfo);
    }

    @PostMapping("/accoDeta")
    public Result accoDeta(@RequestBody AccoData accoDeta) {
        WeChatTemplate weChatTemplate = new WeChatTemplate();
        weChatTemplate.setTouser(accoDeta.getOpenId());
        weChatTemplate.setTemplate_id(templateMessageProperties.getAccoDetaId());
        Map<String, TemplateData> dataMap = new HashMap<>();
        String firstValue = "尊敬的" + accoDeta.getEstaName() + " ，您好，贵公司的货款已到结算日期，请安排付款，谢谢您对我们的大力支持！";
        dataMap.put("first", new TemplateData(firstValue, "#173177"));
        dataMap.put("keyword1", new TemplateData("对账"));
        dataMap.put("keyword2", new TemplateData(accoDeta.getStarDate() + "至" + accoDeta.getEndDate()));
        dataMap.put("keyword3", new TemplateData(accoDeta.getCost(), "#D62517"));
        dataMap.put("remark", new TemplateData("请注意查收", "#173177"));
        weChatTemplate.setData(dataMap);
        String url = String.format(serverParam.getWxServerUrl() + "/#/acc?para_id=%s&open_id=%s&cost=%s", DESUtil.encrypt(accoDeta.getParaId()),accoDeta.getOpenId(), accoDeta.getCost());
        weChatTemplate.setUrl(url);
        WeixinResponse weixinResponse = templateMessageService.sendTemplateMessage(weChatTemplate);
        log.info("对帐推送信息发送数据：{}", weChatTemplate);
        log.info("对帐推送信息推送数据： {}，推送结果：{}", accoDeta, weixinResponse);
        return Result.ok(accoDeta);
    }
}
