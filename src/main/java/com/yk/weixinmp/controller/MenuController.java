/*
 * Manages the public account's custom menu through WeChat's menu API, using the access token from
 * WxMpProperties. synchronization reads the menu currently in effect and rewrites each entry, via
 * multistage and judgeType, into the shape menu/create accepts. It then recreates the menu from
 * that result, dropping entries of unsupported types along the way. delete removes the menu and
 * returns WeChat's reply mapped to MenuReturn.
 */
package com.yk.weixinmp.controller;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.yk.weixinmp.bean.MenuReturn;
import com.yk.weixinmp.bean.WxMpProperties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 菜单接口
 **/
@RestController
@RequestMapping("/api/menu")
public class MenuController {
    private static final Logger log = LoggerFactory.getLogger(MenuController.class);
    @Resource
    WxMpProperties wxMpProperties;

    @Resource
    private RestTemplate restTemplate;

    //删除菜单
    @GetMapping("/delete")
    public MenuReturn delete(){
        String url=String.format("https://api.weixin.qq.com/cgi-bin/menu/delete?access_token=%s",wxMpProperties.getAccessToken());
        return restTemplate.getForObject(url, MenuReturn.class);
    }

    // 获取当前菜单并创建菜单
    /**
     * 读取当前菜单，转换为支持的类型后重新创建
     * @return
     */
    @GetMapping("/synchronization")
    public MenuReturn synchronization(){
        // The current-menu reply uses entry shapes (news type, value field, sub_button.list) that
        // differ from what the create call takes, hence the conversion below.
        String url=String.format("https://api.weixin.qq.com/cgi-bin/get_current_selfmenu_info?access_token=%s",wxMpProperties.getAccessToken());
        String response = restTemplate.getForObject(url, String.class);
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode rootNode = null;
        try {
            rootNode = objectMapper.readTree(response);
            // 出错或没有菜单时没有selfmenu_info，返回微信的结果
            if (rootNode.get("selfmenu_info") == null) {
                // That reply is mapped to MenuReturn as is, so the caller sees WeChat's own error
                // code.
                return JSON.parseObject(response, MenuReturn.class);
            }
            JsonNode button = rootNode.get("selfmenu_info").get("button");
            log.info("{}：",button);
            log.info("-------总菜单------{}：",button.size());
            ArrayNode arrayNode = objectMapper.createArrayNode();
            // A top-level entry without a type is a parent whose children sit in sub_button.list;
            // an entry with a type is a single button.
            for (JsonNode jsonNode:button){
                if (jsonNode.get("type")==null){
                    multistage(jsonNode,arrayNode,objectMapper);
                }else{
                    judgeType(jsonNode,arrayNode,objectMapper);
                }
            }
            ObjectNode objectNodes = objectMapper.createObjectNode();
            objectNodes.set("button",arrayNode);
            url=String.format("https://api.weixin.qq.com/cgi-bin/menu/create?access_token=%s",wxMpProperties.getAccessToken());
            // The rebuilt array is posted even when every entry was dropped and it is empty;
            // WeChat's reply then tells the outcome.
            MenuReturn menuReturn = restTemplate.postForObject(url, objectNodes, MenuReturn.class);
            log.info("获取菜单结果:{},创建菜单结果{}",objectNodes,menuReturn);
            return menuReturn;
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 多级菜单的处理
     * @param rootNode
     * @param arrayNode
     * @param objectMapper
     */
    public void multistage(JsonNode rootNode,ArrayNode arrayNode,ObjectMapper objectMapper){
        ObjectNode objectNodes = objectMapper.createObjectNode();
        JsonNode node=rootNode.get("sub_button").get("list");
        ArrayNode arrayNode1 = objectMapper.createArrayNode();
        // Children are converted with the same rules as top-level buttons.
        for (JsonNode jsonNode:node){
            judgeType(jsonNode,arrayNode1,objectMapper);
        }
        // A parent is kept only if at least one child survived. For example, a parent whose two
        // children both have unsupported types is omitted and only logged.
        if (arrayNode1.size()>0){
            objectNodes.put("name",rootNode.get("name").textValue() );
            objectNodes.set("sub_button",arrayNode1);
            arrayNode.add(objectNodes);
        }else{
            log.info("不支持类型：{}", rootNode.get("name").textValue());
        }
    }

    /**
     * 菜单类型的判断
      */
    public void judgeType(JsonNode rootNode,ArrayNode arrayNode,ObjectMapper objectMapper){
        ObjectNode objectNode = objectMapper.createObjectNode();
        // Types other than news, miniprogram and view add nothing, so those buttons vanish from
        // the recreated menu.
        String type = rootNode.get("type").textValue();
        if ("news".equals(type)){
            // A news entry becomes a media_id button, with its value field used as the media id.
            objectNode.put("type","media_id" );
            objectNode.put("name",rootNode.get("name").textValue() );
            objectNode.put("media_id",rootNode.get("value").textValue() );
            arrayNode.add(objectNode);
        }else if ("miniprogram".equals(type)){
            objectNode.put("type","miniprogram" );
            objectNode.put("name",rootNode.get("name").textValue() );
            // Miniprogram buttons get a fixed url alongside appid and pagepath; no url is copied
            // from the current-menu entry.
            objectNode.put("url","https://www.baidu.com/" );
            objectNode.put("appid",rootNode.get("appid").textValue() );
            objectNode.put("pagepath",rootNode.get("pagepath").textValue() );
            arrayNode.add(objectNode);
        }else if ("view".equals(type)){
            // View entries are passed through exactly as read, with whatever fields the
            // current-menu reply gave them.
            arrayNode.add(rootNode);
        }
    }
}
