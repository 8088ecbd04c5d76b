/*
 * Once a day this component reads the PKCS12 keystore, and when the certificate has fewer than 3
 * days left it renews it through the Tencent Cloud SSL client. The renewal goes through dvAuth,
 * setCertificateId, downloadFile, base64ToZip, unzip, replaceAndRestart and restart, in that
 * order. The fields certificateId and isDownload are shared along that chain and are also written
 * back to application.yml. When isDownload is false, an application already exists under
 * certificateId, so the next run skips applying and goes straight to downloading. The bean exists
 * only when server.ssl.domain.enabled is "true".
 */
package com.yk.weixinmp.timer;

import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.ssl.v20191205.SslClient;
import com.tencentcloudapi.ssl.v20191205.models.ApplyCertificateRequest;
import com.tencentcloudapi.ssl.v20191205.models.ApplyCertificateResponse;
import com.tencentcloudapi.ssl.v20191205.models.DescribeCertificateRequest;
import com.tencentcloudapi.ssl.v20191205.models.DescribeCertificateResponse;
import com.tencentcloudapi.ssl.v20191205.models.DownloadCertificateRequest;
import com.tencentcloudapi.ssl.v20191205.models.DownloadCertificateResponse;
import com.yk.weixinmp.WeixinMpApplication;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * 定时检查SSL证书是否临近过期，临近过期时申请、下载并替换证书后重启应用。
 */
@Component
@ConditionalOnProperty(name = "server.ssl.domain.enabled", havingValue = "true")
public class TimeTask {
    private static final Logger log = LoggerFactory.getLogger(TimeTask.class);

    /**
     * Used as the domain in the certificate application and as the base name of the .pfx file that
     * unzip picks out.
     */
    @Value("${server.ssl.domain.name:123}")
    private String domainName;
    @Value("${server.ssl.key-store-password:123}")
    private String password;
    /**
     * Path of the PKCS12 keystore whose expiry is checked; the password above unlocks it.
     */
    @Value("${server.ssl.key-store:123}")
    private String filePathStore;
    /**
     * Starts as the configured ID and is replaced in memory by dvAuth with the ID of the new
     * application. flush treats the default value as "not configured".
     */
    @Value("${server.ssl.domain.certificateId:123}")
    private String certificateId;
    /**
     * True means the next renewal applies for a new certificate. False means an application was
     * made and its download is still pending; dvAuth and setCertificateId set it to false, and
     * replaceAndRestart writes true back.
     */
    @Value("${server.ssl.domain.isDownload:true}")
    private boolean isDownload;

    /**
     * Shared Tencent Cloud SSL client used for apply, describe and download calls.
     */
    @Resource
    private SslClient sslClient;
    @Resource
    private ConfigurableApplicationContext context;


    /**
     * Relative to the working directory; setCertificateId and replaceAndRestart both rewrite this
     * file.
     */
    String filePath = "./application.yml";

    /**
     * 定时任务 每天执行 1点执行一次
     */
    @Scheduled(cron = "0 0 1 * * ?")
    public void flush() {
        //certificateId 为默认值"123" 说明未配置证书ID
        if (certificateId.equals("123")) {
            // Returns without reading the keystore, so nothing is renewed until an ID is
            // configured.
            log.warn("证书定时器异常：证书id为空");
            return;
        }
        notAfter();
    }

    public void notAfter() {
        try {
            //密钥库类型为PKCS12
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            // The resource block below closes the stream even if load fails, for example on a
            // wrong password.
            FileInputStream fos = new FileInputStream(filePathStore);
            try (fos) {
                keystore.load(fos, password.toCharArray());
            }
            // Only the first alias is checked. An empty keystore throws here, and the outer catch
            // logs it.
            X509Certificate cert = (X509Certificate) keystore.getCertificate(keystore.aliases().nextElement());
            Date notAfter = cert.getNotAfter();//获取证书过期时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // Whole calendar days in the system time zone. Today on day 10 and expiry on day 12
            // gives 2, which renews; expiry on day 13 gives 3, which does nothing.
            long remainingDays = ChronoUnit.DAYS.between(LocalDate.now(),
                    notAfter.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            // The expiry date as yyyyMMdd digits parsed to an int, used only in the log line.
            int afterData = Integer.parseInt(sdf.format(notAfter));
            if (remainingDays < 3) {
                log.info("证书定时器临近过期：{},过期时间：{}", certificateId, afterData);
                // Chooses between a fresh application and finishing a download for an application
                // already made.
                if (isDownload) {
                    dvAuth();
                } else {
                    log.info("执行未下载证书ID:{}", certificateId);
                    downloadFile();
                }
            }
        } catch (Exception e) {
            log.error("证书定时器异常：{}", e.getMessage());
        }
    }

    /**
     * 申请证书
     */
    public void dvAuth() {
        try {
            // 实例化一个请求对象,每个接口都会对应一个request对象
            ApplyCertificateRequest req = new ApplyCertificateRequest();
            // DNS_AUTO validation, with the automatically added DNS record removed afterwards. The
            // old ID is passed so the new certificate is tied to it.
            req.setDvAuthMethod("DNS_AUTO");
            req.setDomainName(domainName);
            req.setOldCertificateId(certificateId);
            req.setDeleteDnsAutoRecord(true);

            // 返回的resp是一个ApplyCertificateResponse的实例，与请求对象对应
            ApplyCertificateResponse resp = sslClient.ApplyCertificate(req);
            // Overwrites the field, so every later step in this chain (persisting, describing,
            // downloading, writing the config) uses the new ID.
            certificateId = resp.getCertificateId();
            // Persists the new ID with isDownload=false before the wait and download. If the
            // process stops before the download finishes, the next run downloads instead of
            // applying again.
            setCertificateId();
            isDownload = false;
            log.info("证书ID:{}",certificateId);
            //等待10秒 让服务器提交
            Thread.sleep(10 * 1000);
            // Waits 10 seconds before the first status check. An SDK failure inside downloadFile
            // escapes as a RuntimeException and is logged by the catch in notAfter.
            downloadFile();
        } catch (TencentCloudSDKException e) {
            log.error("提交证书申请失败：{}", e.getMessage());
            return;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 尝试下载证书 如果域名在审核中 等待半个小时再尝试
     */
    public void downloadFile() {
        // Checks the application status first, because only status 1 leads to a download.
        DescribeCertificateRequest req1 = new DescribeCertificateRequest();
        req1.setCertificateId(certificateId);
        DescribeCertificateResponse resp1;
        try {
            // An SDK error here is rethrown unchecked and stops this chain.
            resp1 = sslClient.DescribeCertificate(req1);
        } catch (TencentCloudSDKException e) {
            throw new RuntimeException(e);
        }
        if (resp1.getStatus() == 1) {
            try {
                // 实例化一个请求对象,每个接口都会对应一个request对象
                DownloadCertificateRequest req = new DownloadCertificateRequest();
                req.setCertificateId(certificateId);
                // 返回的resp是一个DownloadCertificateResponse的实例，与请求对象对应
                DownloadCertificateResponse resp = sslClient.DownloadCertificate(req);
                base64ToZip(resp.getContent());
            } catch (TencentCloudSDKException e) {
                log.error("下载失败：{}", e.getMessage());
                return;
            }
        } else if (resp1.getStatus() == 0 || resp1.getStatus() == 4) {//0：审核中，4：已添加DNS记录
            // Statuses 0 and 4 wait 30 minutes (30 × 60 × 1000 = 1,800,000 ms) and then call this
            // method again on the same thread. This repeats until the status leaves 0 and 4 or the
            // thread is interrupted.
            try {
                log.error("还未申请通过，等待再下载,状态：{},{}", resp1.getStatus(), resp1.getStatusMsg());
                Thread.sleep(30 * 60 * 1000);
                downloadFile();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Any other status ends the chain without changing files or restarting.
            log.error("证书申请未通过，不再等待下载,状态：{},{}", resp1.getStatus(), resp1.getStatusMsg());
        }
    }

    /**
     * base64解码生成zip文件临时存放
     */
    public void base64ToZip(String base64String) {
        // Writes the decoded archive to ./conf/decoded.zip, replacing any earlier one, and then
        // unzip reads it from that fixed path.
        try {
            // 将Base64字符串解码为字节数组
            byte[] decodedBytes = Base64.getDecoder().decode(base64String);
            // 创建FileOutputStream，用于将字节数组写入到.zip文件
            FileOutputStream fos = new FileOutputStream("./conf/decoded.zip");
            // 使用FileOutputStream的write方法来写入数组中的内容
            fos.write(decodedBytes);
            // 关闭流以释放系统资源
            fos.close();
            unzip();
        } catch (IOException e) {
            log.error("解压失败：{}", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 解压文件
     */
    public void unzip() {
        // Only the IIS part of the archive is used: its files land flat in ./conf/IIS, and the
        // domain's .pfx is copied up into ./conf.
        try (ZipFile zipFile = new ZipFile("./conf/decoded.zip")) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path entryPath = Path.of("./conf", entry.getName());
                // Entries whose names lack "IIS" are skipped entirely, including their
                // directories.
                if (!entry.getName().contains("IIS")) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    // Only the file name is kept, so nested IIS entries are flattened into
                    // ./conf/IIS and an existing file with the same name is replaced.
                    Files.copy(zipFile.getInputStream(entry), Path.of("./conf/IIS/", entryPath.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The archive must contain <domainName>.pfx; otherwise this copy throws, the error is
            // logged, and there is no config rewrite or restart.
            Path sourcePath = Paths.get("./conf/IIS/" + domainName + ".pfx");
            Path destinationPath = Paths.get("./conf/");
            Files.copy(sourcePath, destinationPath.resolve(sourcePath.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            zipFile.close();
            // Runs only after the new .pfx is in ./conf.
            replaceAndRestart();
            return;
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * 重启
     */
    public void restart() {

        // Runs on its own thread after a one-second pause, so this call returns without waiting
        // for the context it belongs to. The thread closes that context with exit code 0, then
        // starts the application again.
        Thread restartThread = new Thread(() -> {
            try {
                Thread.sleep(1000);
                SpringApplication.exit(context, () -> 0);
                // 重启主应用程序
                SpringApplication.run(WeixinMpApplication.class);

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A non-daemon thread keeps the JVM alive between closing the old context and starting the
        // new one.
        restartThread.setDaemon(false);
        restartThread.start();
    }

    public String readText() {
        try {
            // Only the first line is taken as the keystore password. An empty file gives null, and
            // a read error returns the empty string below.
            BufferedReader br = new BufferedReader(new FileReader("./conf/IIS/keystorePass.txt"));
            String line = br.readLine();
            br.close();
            return line;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void replaceAndRestart() {
        try (InputStream in = new FileInputStream(filePath)) {
            // Copies the current config into ./log before it is overwritten.
            backupConfigFile();
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setPrettyFlow(true);

            Yaml yaml = new Yaml(options);
            // Expects nested server → ssl → domain maps. If any level is missing, the casts or
            // lookups below fail at runtime.
            Map<String, Object> config = yaml.load(in);
            Map<String, Object> load1 = (Map<String, Object>) config.get("server");
            Map<String, Object> load2 = (Map<String, Object>) load1.get("ssl");
            // The new keystore's password comes from keystorePass.txt in the unpacked IIS folder.
            load2.put("key-store-password", readText());
            Map<String, Object> load3 = (Map<String, Object>) load2.get("domain");
            // Resets the flag so the next renewal applies again, and stores the ID the new
            // certificate was issued under.
            load3.put("isDownload", true);
            load3.put("certificateId", certificateId);
            // Dumps the whole map back in block style, so comments and original formatting in the
            // file are not preserved.
            try (FileWriter writer = new FileWriter(filePath); OutputStream out = new FileOutputStream(filePath)) {
                yaml.dump(config, writer);
            }
            // Triggered only after the file is written, so the restarted application loads the new
            // password and ID.
            restart();
            return;
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setCertificateId() {
        // Same load-and-dump path as replaceAndRestart, but it only records the pending
        // application and does not touch the password or restart.
        try (InputStream in = new FileInputStream(filePath)) {
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setPrettyFlow(true);

            Yaml yaml = new Yaml(options);
            Map<String, Object> config = yaml.load(in);
            Map<String, Object> load1 = (Map<String, Object>) config.get("server");
            Map<String, Object> load2 = (Map<String, Object>) load1.get("ssl");
            Map<String, Object> load3 = (Map<String, Object>) load2.get("domain");
            load3.put("isDownload", false);
            load3.put("certificateId", certificateId);
            try (FileWriter writer = new FileWriter(filePath); OutputStream out = new FileOutputStream(filePath)) {
                yaml.dump(config, writer);
            }
            return;
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void backupConfigFile() {
        // Backups are named by hour, so two backups in the same hour overwrite each other. A
        // failed backup is only logged, and the rewrite still goes ahead.
        String timestamp = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        String backupFileName = "./log/application" + timestamp + ".yml";
        try {
            Files.copy(Paths.get("./application.yml"), Paths.get(backupFileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("备份失败：{}", e.getMessage());
        }
    }
}
