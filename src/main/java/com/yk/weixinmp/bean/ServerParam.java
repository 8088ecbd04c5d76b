/*
 * A Spring component that holds two base URLs read from configuration. It also defines string
 * constants that name endpoint pages.
 */
package com.yk.weixinmp.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Spring binds serverUrl and wxServerUrl from keys under the system prefix when the application
 * starts, and leaves either one null if its key is absent.
 */
@Component
@ConfigurationProperties(prefix="system")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ServerParam {
    /** 系统url地址 */
    private String serverUrl;
    /** 小程序系统url地址 */
    private String wxServerUrl;

    //以下数据为url地址
    public static final String COMMADD = "CommAdd.ihtm";
    public static final String CLIEUSERBIND = "ClieUserBind.ihtm";
    public static final String ACCORECE = "AccoRece.ihtm";
    public static final String RECEADD = "ReceAdd.ihtm";
    public static final String CLIEUSERUNBIND = "ClieUserUnBind.ihtm";
    public static final String BUSIINFO = "BusiInfo.ihtm";
    public static final String BUSIITEMPROC = "BusiItemProc.ihtm";
    public static final String DELIINFO = "DeliInfo.ihtm";
    public static final String DELISIGN = "DeliSign.ihtm";
    public static final String SETUINFO = "SetuInfo.ihtm";
    public static final String ACCODETA = "AccoDeta.ihtm";
    public static final String LOGADD = "LogAdd.ihtm";
    /**
     * Unlike the constants above, this constant's name does not match its path value, so search by
     * the path string to find where it is used.
     */
    public static final String KEYWORD = "KeyRepl.ihtm";


}
