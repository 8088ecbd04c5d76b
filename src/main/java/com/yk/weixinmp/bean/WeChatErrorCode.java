/*
 * Maps WeChat Official Accounts platform error codes to Chinese descriptions, with each constant
 * pairing one numeric code with its text. Callers can read the pair directly through the getters,
 * or pass a raw code and extra text to fromCode, which scans the constants and builds a single
 * "code:description,extra" string. Codes range from -1 and 0 up to seven-digit values, and all of
 * them fit in an int.
 */
package com.yk.weixinmp.bean;

/**
 * 微信公众平台错误代码统一枚举类
 */
public enum WeChatErrorCode {
    /**
     * Constants are listed mostly in ascending code order, but fromCode matches by value, so
     * adding a constant anywhere in the list still makes it findable. SUCCESS uses 0 and
     * SYSTEM_BUSY uses -1, so zero and negative codes are valid lookup keys.
     */
    SYSTEM_BUSY(-1, "系统繁忙，此时请开发者稍候再试"),
    SUCCESS(0, "请求成功"),
    INVALID_APPSECRET(40001, "获取 access_token 时 AppSecret 错误，或者 access_token 无效。请开发者认真比对 AppSecret 的正确性，或查看是否正在为恰当的公众号调用接口"),
    INVALID_CREDENTIAL_TYPE(40002, "不合法的凭证类型"),
    INVALID_OPENID(40003, "不合法的 OpenID ，请开发者确认 OpenID （该用户）是否已关注公众号，或是否是其他公众号的 OpenID"),
    INVALID_MEDIA_TYPE(40004, "不合法的媒体文件类型"),
    INVALID_MEDIA_TYPE2(40164, "不合法的ip,请加入白名单,需要重启服务几分钟才能生效"),
    INVALID_FILE_TYPE(40005, "不合法的文件类型"),
    INVALID_FILE_SIZE(40006, "不合法的文件大小"),
    INVALID_MEDIA_ID(40007, "不合法的媒体文件 id"),
    INVALID_MESSAGE_TYPE(40008, "不合法的消息类型"),
    INVALID_IMAGE_SIZE(40009, "不合法的图片文件大小"),
    INVALID_VOICE_SIZE(40010, "不合法的语音文件大小"),
    INVALID_VIDEO_SIZE(40011, "不合法的视频文件大小"),
    INVALID_THUMBNAIL_SIZE(40012, "不合法的缩略图文件大小"),
    INVALID_APPID(40013, "不合法的 AppID ，请开发者检查 AppID 的正确性，避免异常字符，注意大小写"),
    INVALID_ACCESS_TOKEN(40014, "不合法的 access_token ，请开发者认真比对 access_token 的有效性（如是否过期），或查看是否正在为恰当的公众号调用接口"),
    INVALID_MENU_TYPE(40015, "不合法的菜单类型"),
    INVALID_BUTTON_COUNT(40016, "不合法的按钮个数"),
    INVALID_BUTTON_TYPE(40017, "不合法的按钮类型"),
    INVALID_BUTTON_NAME_LENGTH(40018, "不合法的按钮名字长度"),
    INVALID_BUTTON_KEY_LENGTH(40019, "不合法的按钮 KEY 长度"),
    INVALID_BUTTON_URL_LENGTH(40020, "不合法的按钮 URL 长度"),
    INVALID_MENU_VERSION(40021, "不合法的菜单版本号"),
    INVALID_SUB_MENU_LEVEL(40022, "不合法的子菜单级数"),
    INVALID_SUB_MENU_BUTTON_COUNT(40023, "不合法的子菜单按钮个数"),
    INVALID_SUB_MENU_BUTTON_TYPE(40024, "不合法的子菜单按钮类型"),
    INVALID_SUB_MENU_BUTTON_NAME_LENGTH(40025, "不合法的子菜单按钮名字长度"),
    INVALID_SUB_MENU_BUTTON_KEY_LENGTH(40026, "不合法的子菜单按钮 KEY 长度"),
    INVALID_SUB_MENU_BUTTON_URL_LENGTH(40027, "不合法的子菜单按钮 URL 长度"),
    INVALID_CUSTOM_MENU_USER(40028, "不合法的自定义菜单使用用户"),
    INVALID_OAUTH_CODE(40029, "无效的 oauth_code"),
    INVALID_REFRESH_TOKEN(40030, "不合法的 refresh_token"),
    INVALID_OPENID_LIST(40031, "不合法的 openid 列表"),
    INVALID_OPENID_LIST_LENGTH(40032, "不合法的 openid 列表长度"),
    /**
     * The doubled backslash keeps the text as a literal backslash followed by u. A single
     * backslash here would start a Unicode escape with non-hex digits, and the source would not
     * compile.
     */
    INVALID_REQUEST_CHARACTER(40033, "不合法的请求字符，不能包含 \\uxxxx 格式的字符"),
    INVALID_PARAMETER(40035, "不合法的参数"),
    INVALID_REQUEST_FORMAT(40038, "不合法的请求格式"),
    INVALID_URL_LENGTH(40039, "不合法的 URL 长度"),
    INVALID_URL(40048, "无效的url"),
    INVALID_GROUP_ID(40050, "不合法的分组 id"),
    INVALID_GROUP_NAME(40051, "分组名字不合法"),
    INVALID_ARTICLE_INDEX(40060, "删除单篇图文时，指定的 article_idx 不合法"),
    INVALID_MEDIA_ID_SIZE(40118, "media_id 大小不合法"),
    INVALID_BUTTON_TYPE1(40119, "button 类型错误"),
    INVALID_SUB_BUTTON_TYPE(40120, "子 button 类型错误"),
    INVALID_MEDIA_ID_TYPE(40121, "不合法的 media_id 类型"),
    INVALID_APPSECRET1(40125, "无效的appsecret"),
    INVALID_WECHAT_ID(40132, "微信号不合法"),
    UNSUPPORTED_IMAGE_FORMAT(40137, "不支持的图片格式"),
    ADD_OTHER_PUBLIC_ACCOUNT_LINK(40155, "请勿添加其他公众号的主页链接"),
    OAUTH_CODE_USED(40163, "oauth_code已使用"),
    TITLE_EMPTY(40227, "标题为空"),
    APPSECRET_FROZEN(40243, "AppSecret已被冻结，请登录MP解冻后再次调用"),
    UNSUPPORTED_MARKETING_MESSAGE_CONTENT(40249, "不支持下发营销/推广类的消息内容"),
    INVALID_MESSAGE_CONTENT(40250, "下发消息内容不规范（包含空值等），建议检查内容规范性后再下发"),
    LIMIT_REACHED(40251, "因历史违规导致平台限制账号调用上限，当前已到达下发上限"),
    CONTENT_UNDER_REVIEW(40252, "正在调用的模板下发的部分内容已进入平台审核流程，在审核完成前，相关内容暂时无法下发"),
    MISSING_ACCESS_TOKEN(41001, "缺少 access_token 参数"),
    MISSING_APPID(41002, "缺少 appid 参数"),
    MISSING_REFRESH_TOKEN(41003, "缺少 refresh_token 参数"),
    MISSING_SECRET(41004, "缺少 secret 参数"),
    MISSING_MEDIA_DATA(41005, "缺少多媒体文件数据"),
    MISSING_MEDIA_ID(41006, "缺少 media_id 参数"),
    MISSING_SUB_MENU_DATA(41007, "缺少子菜单数据"),
    MISSING_OAUTH_CODE(41008, "缺少 oauth code"),
    MISSING_OPENID(41009, "缺少 openid"),
    ACCESS_TOKEN_TIMEOUT(42001, "access_token 超时，请检查 access_token 的有效期，请参考基础支持 - 获取 access_token 中，对 access_token 的详细机制说明"),
    REFRESH_TOKEN_TIMEOUT(42002, "refresh_token 超时"),
    OAUTH_CODE_TIMEOUT(42003, "oauth_code 超时"),
    TOKEN_INVALID(42007, "用户修改微信密码， accesstoken 和 refreshtoken 失效，需要重新授权"),
    MEDIA_ID_TOO_FAST(42010, "相同 media_id 群发过快，请重试"),
    GET_REQUEST_REQUIRED(43001, "需要 GET 请求"),
    POST_REQUEST_REQUIRED(43002, "需要 POST 请求"),
    HTTPS_REQUEST_REQUIRED(43003, "需要 HTTPS 请求"),
    RECEIVER_FOLLOW_REQUIRED(43004, "需要接收者关注"),
    FRIEND_RELATION_REQUIRED(43005, "需要好友关系"),
    REMOVE_FROM_BLACKLIST_REQUIRED(43019, "需要将接收者从黑名单中移除"),
    TEMPLATE_ABUSED(43116, "该模板因滥用被滥用过多，已被限制下发"),
    EMPTY_MEDIA_FILE(44001, "多媒体文件为空"),
    EMPTY_POST_DATA(44002, "POST 的数据包为空"),
    EMPTY_NEWS_CONTENT(44003, "图文消息内容为空"),
    EMPTY_TEXT_CONTENT(44004, "文本消息内容为空"),
    AUDIO_CONTENT_REJECTED(44008, "音频内容审核失败"),
    NEWS_AUDIO_CONTENT_REJECTED(44009, "图文中的音频内容审核失败"),
    MEDIA_SIZE_EXCEEDED(45001, "多媒体文件大小超过限制"),
    CONTENT_SIZE_EXCEEDED(45002, "消息内容超过限制"),
    TITLE_SIZE_EXCEEDED(45003, "标题字段超过限制"),
    DESCRIPTION_SIZE_EXCEEDED(45004, "描述字段超过限制"),
    LINK_SIZE_EXCEEDED(45005, "链接字段超过限制"),
    IMAGE_LINK_SIZE_EXCEEDED(45006, "图片链接字段超过限制"),
    VOICE_TIME_EXCEEDED(45007, "语音播放时间超过限制"),
    NEWS_LIMIT_EXCEEDED(45008, "图文消息超过限制"),
    API_CALLS_EXCEEDED(45009, "接口调用超过限制"),
    MENU_CREATION_EXCEEDED(45010, "创建菜单个数超过限制"),
    API_CALLS_TOO_FREQUENT(45011, "API 调用太频繁，请稍候再试"),
    RESPONSE_TIME_EXCEEDED(45015, "回复时间超过限制"),
    MODIFY_SYSTEM_GROUP_NOT_ALLOWED(45016, "系统分组，不允许修改"),
    GROUP_NAME_TOO_LONG(45017, "分组名字过长"),
    GROUP_COUNT_EXCEEDED(45018, "分组数量超过上限"),
    CUSTOMER_SERVICE_MESSAGE_LIMIT(45047, "客服接口下行条数超过上限"),
    MENU_CONTAINS_UNRELATED_MINI_PROGRAM(45064, "创建菜单包含未关联的小程序"),
    DUPLICATE_CLIENTMSGID(45065, "相同 clientmsgid 已存在群发记录，返回数据中带有已存在的群发任务的 msgid"),
    RETRY_TOO_FAST(45066, "相同 clientmsgid 重试速度过快，请间隔1分钟重试"),
    CLIENTMSGID_TOO_LONG(45067, "clientmsgid 长度超过限制"),
    AUTHOR_NAME_TOO_LONG(45110, "作者字数超出限制"),
    MEDIA_DATA_NOT_EXIST(46001, "不存在媒体数据"),
    MENU_VERSION_NOT_EXIST(46002, "不存在的菜单版本"),
    MENU_DATA_NOT_EXIST(46003, "不存在的菜单数据"),
    USER_NOT_EXIST(46004, "不存在的用户"),
    JSON_XML_PARSE_ERROR(47001, "解析 JSON/XML 内容错误"),
    PARAM_VALUE_RESTRICTION(47003, "参数值不符合限制要求，详情可参考参数值内容限制说明"),
    API_NOT_AUTHORIZED(48001, "api 功能未授权，请确认公众号已获得该接口，可以在公众平台官网 - 开发者中心页中查看接口权限"),
    FAN_REFUSE_MESSAGE(48002, "粉丝拒收消息（粉丝在公众号选项中，关闭了 “ 接收消息 ” ）"),
    API_BANNED(48004, "api 接口被封禁，请登录 mp.weixin.qq.com 查看详情"),
    DELETE_MATERIAL_FORBIDDEN(48005, "api 禁止删除被自动回复和自定义菜单引用的素材"),
    RESET_CALL_LIMIT_FORBIDDEN(48006, "api 禁止清零调用次数，因为清零次数达到上限"),
    MESSAGE_TYPE_NOT_AUTHORIZED(48008, "没有该类型消息的发送权限"),
    AUTO_SAVED_DRAFT_NOT_PREVIEWABLE(48021, "自动保存的草稿无法预览/发送，请先手动保存草稿"),
    USER_NOT_AUTHORIZED_API(50001, "用户未授权该 api"),
    USER_RESTRICTED(50002, "用户受限，可能是违规后接口被封禁"),
    USER_NOT_FOLLOW_PUBLIC_ACCOUNT(50005, "用户未关注公众号"),
    PUBLISH_REQUEST_TOO_FREQUENT(53501, "频繁请求发布"),
    INVALID_PUBLISH_ID(53502, "Publish ID 无效"),

    /**
     * The blank line above has no effect, and the constant list continues in the same sequence.
     */
    INVALID_ARTICLE_ID(53600, "Article ID 无效"),
    SYSTEM_ERROR(61450, "系统错误 (system error)"),
    DATE_FORMAT_ERROR(61500, "日期格式错误"),
    PARTIAL_PARAMETERS_EMPTY(63001, "部分参数为空"),
    INVALID_SIGNATURE(63002, "无效的签名"),
    PERSONALIZED_MENU_NOT_EXIST(65301, "不存在此 menuid 对应的个性化菜单"),
    USER_NOT_MATCH_PERSONALIZED_MENU(65302, "没有相应的用户"),
    DEFAULT_MENU_NOT_EXIST(65303, "没有默认菜单，不能创建个性化菜单"),
    PERSONALIZED_MENU_LIMIT_REACHED(65305, "个性化菜单数量受限"),
    UNSUPPORTED_PERSONALIZED_MENU(65306, "不支持个性化菜单的账号"),
    PERSONALIZED_MENU_INFO_EMPTY(65307, "个性化菜单信息为空"),
    NO_RESPONSE_BUTTON_TYPE(65308, "包含没有响应类型的 button"),
    PERSONALIZED_MENU_SWITCH_OFF(65309, "个性化菜单开关处于关闭状态"),
    COUNTRY_INFO_EMPTY(65310, "填写了省份或城市信息，国家信息不能为空"),
    PROVINCE_INFO_EMPTY(65311, "填写了城市信息，省份信息不能为空"),
    INVALID_COUNTRY_INFO(65312, "不合法的国家信息"),
    INVALID_PROVINCE_INFO(65313, "不合法的省份信息"),
    INVALID_CITY_INFO(65314, "不合法的城市信息"),
    TOO_MANY_OUTBOUND_DOMAIN_JUMPS(65316, "该公众号的菜单设置了过多的域名外跳（最多跳转到 3 个域名的链接）"),
    INVALID_URL1(65317, "不合法的 URL"),
    INVALID_SIGNATURE1(87009, "无效的签名"),
    /**
     * The codes from here on are seven digits long. They are compared as plain ints exactly like
     * the five-digit codes, with no special handling.
     */
    INVALID_POST_PARAMETER(9001001, "POST 数据参数不合法"),
    INVALID_TICKET(9001003, "Ticket 不合法"),
    MERCHANT_INFO_FETCH_FAILED(9001005, "获取商户信息失败"),
    OPENID_FETCH_FAILED(9001006, "获取 OpenID 失败"),
    UPLOAD_FAILED(9001010, "上传失败"),
    INVALID_ACCOUNT(9001020, "账号不合法");

    /**
     * The code is the key that fromCode compares against, and it is final, so a constant's code
     * never changes after initialization.
     */
    private final int code;
    /**
     * This is the fixed Chinese description returned by getMessage and embedded in fromCode's
     * output, separate from any caller-supplied text.
     */
    private final String message;

    // 构造函数
    WeChatErrorCode(int code, String message) {
        // Each constant's arguments are assigned once here when the enum class initializes, and
        // the fields are final, so they cannot be reassigned later.
        this.code = code;
        this.message = message;
    }

    // 获取错误码
    public int getCode() {
        // Returns the raw numeric code, which is the value fromCode matches on.
        return code;
    }

    // 获取错误码描述
    public String getMessage() {
        // Returns only the built-in description, without any extra text a caller passed to
        // fromCode.
        return message;
    }

    // 根据错误码拼接错误描述，未知错误码时只拼接传入的信息
    public static String fromCode(int code, String message) {
        // values() returns a fresh array on every call, and the loop walks it in declaration
        // order, so each lookup is a linear scan over all constants. The first constant whose code
        // equals the argument wins.
        for (WeChatErrorCode errorCode : WeChatErrorCode.values()) {
            if (errorCode.getCode() == code) {
                // For a known code, the result combines the code, the built-in description and the
                // caller's text. For example, fromCode(40001, "x") yields "40001:" +
                // INVALID_APPSECRET's message + ",x". A null message is concatenated as the text
                // "null".
                return code + ":" + errorCode.getMessage() + "," + message;
            }
        }
        // This line is reached only when no constant carries the code. For example,
        // fromCode(12345, "bad") returns "12345:bad", with no description and no comma.
        return code + ":" + message;
    }

    // toString 方法用于打印错误码信息
    @Override
    public String toString() {
        // This overrides the enum default, which would print only the constant name, so printing a
        // constant shows its code and message instead. name() and valueOf still use the constant
        // name, not this text.
        return "WeChatErrorCode{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
