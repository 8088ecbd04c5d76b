/*
 * Tests the certificate renewal task against a mocked Tencent Cloud SSL client. The first test
 * writes a keystore ending in two days at the configured path. It feeds a newly issued keystore
 * back through mocked apply, describe and download calls, then checks the keystore, the extracted
 * files, application.yml and its backup, and the restart call. It also records and restores
 * application.yml, the hourly backup and conf/ so the working directory ends as it started. The
 * second test checks that a failed application ends the download wait.
 */
package com.yk.weixinmp.timer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.tencentcloudapi.ssl.v20191205.SslClient;
import com.tencentcloudapi.ssl.v20191205.models.ApplyCertificateRequest;
import com.tencentcloudapi.ssl.v20191205.models.ApplyCertificateResponse;
import com.tencentcloudapi.ssl.v20191205.models.DescribeCertificateResponse;
import com.tencentcloudapi.ssl.v20191205.models.DownloadCertificateResponse;
import com.yk.weixinmp.WebTestBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.yaml.snakeyaml.Yaml;

/**
 * The key store path and password oldpass1 match the short-lived keystore that the first test
 * writes at conf/localhost.pfx.
 */
@SpringBootTest(properties = {"server.ssl.domain.enabled=true", "server.ssl.key-store=./conf/localhost.pfx",
        "server.ssl.key-store-password=oldpass1"})
class TimeTaskTest extends WebTestBase {

    @MockBean
    SslClient sslClient;
    // A spy keeps the real task methods, so that restart alone can be stubbed and verified.
    @SpyBean
    TimeTask timeTask;

    @Test
    @SuppressWarnings("unchecked")
    void certificateEndingSoonIsRenewedDownloadedAndRecorded() throws Exception {
        Path yml = Path.of("application.yml");
        byte[] original = Files.readAllBytes(yml);
        Path conf = Path.of("conf");
        Path pfx = conf.resolve("localhost.pfx");
        // The backup is named by the current hour in yyyyMMddHH form, so a run within the same
        // hour as an earlier one finds it already present.
        Path backup = Path.of("log", "application" + new SimpleDateFormat("yyyyMMddHH").format(new Date()) + ".yml");
        // hadBackup decides cleanup: a backup already there from this hour is left in place.
        boolean hadBackup = Files.exists(backup);
        Files.createDirectories(backup.getParent());
        // The snapshot is taken before createDirectories, so a conf/ made by the test is missing
        // from the map and is removed by restore.
        Map<Path, byte[]> kept = snapshot(conf);
        Files.createDirectories(conf);
        Path work = Files.createTempDirectory("issued");
        try {
            // The current keystore gets -validity 2, so it is ending soon; the issued one gets
            // 365.
            keystore(pfx, "localhost", "oldpass1", "-validity", "2");
            keystore(work.resolve("localhost.pfx"), "localhost", "newpass1", "-validity", "365");
            byte[] issued = Files.readAllBytes(work.resolve("localhost.pfx"));
            // The zip has the layout of a download: an IIS folder with the pfx and
            // keystorePass.txt, plus an Nginx key entry that must not end up in conf/IIS.
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("IIS/"));
                out.putNextEntry(new ZipEntry("IIS/localhost.pfx"));
                out.write(issued);
                out.putNextEntry(new ZipEntry("IIS/keystorePass.txt"));
                // The trailing newline is dropped, since application.yml is later expected to hold
                // exactly newpass1.
                out.write("newpass1\n".getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new ZipEntry("Nginx/localhost.key"));
            }
            ApplyCertificateResponse applied = new ApplyCertificateResponse();
            applied.setCertificateId("NewCert1");
            when(sslClient.ApplyCertificate(any())).thenReturn(applied);
            DescribeCertificateResponse described = new DescribeCertificateResponse();
            // With status 1 the task goes on to download; the second test uses status 2 to stop
            // it.
            described.setStatus(1L);
            when(sslClient.DescribeCertificate(any())).thenReturn(described);
            DownloadCertificateResponse downloaded = new DownloadCertificateResponse();
            // The download content is the Base64 of the zip bytes, which the task has to decode
            // and unpack.
            downloaded.setContent(Base64.getEncoder().encodeToString(zip.toByteArray()));
            when(sslClient.DownloadCertificate(any())).thenReturn(downloaded);
            // restart does nothing here and is only verified at the end.
            doNothing().when(timeTask).restart();

            // One flush runs the whole flow: expiry check, apply, status poll, download, extract,
            // config update and restart.
            timeTask.flush();

            ArgumentCaptor<ApplyCertificateRequest> request = ArgumentCaptor.forClass(ApplyCertificateRequest.class);
            verify(sslClient).ApplyCertificate(request.capture());
            assertThat(request.getValue().getDomainName()).isEqualTo("localhost");
            // This test never sets LocalCert01, so it must come from the existing configuration.
            assertThat(request.getValue().getOldCertificateId()).isEqualTo("LocalCert01");
            // The configured key-store path now holds exactly the issued bytes.
            assertThat(Files.readAllBytes(pfx)).isEqualTo(issued);
            assertThat(conf.resolve("IIS/keystorePass.txt")).exists();
            assertThat(conf.resolve("IIS/localhost.key")).doesNotExist();
            // Re-reads application.yml from disk and walks from server to ssl.
            Map<String, Object> ssl = (Map<String, Object>) ((Map<String, Object>) new Yaml().<Map<String, Object>>load(Files.readString(yml)).get("server")).get("ssl");
            assertThat(ssl.get("key-store-password")).isEqualTo("newpass1");
            // The domain section records the new certificate id and isDownload true.
            assertThat((Map<String, Object>) ssl.get("domain")).containsEntry("certificateId", "NewCert1").containsEntry("isDownload", true);
            assertThat(backup).exists();
            verify(timeTask).restart();
        } finally {
            // The finally block undoes the task's writes even when an assertion fails.
            Files.write(yml, original);
            if (!hadBackup) {
                Files.deleteIfExists(backup);
            }
            // Files created under conf/ are deleted, and changed files get their original bytes
            // back.
            restore(conf, kept);
        }
    }

    @Test
    void failedApplicationIsNotWaitedFor() throws Exception {
        DescribeCertificateResponse described = new DescribeCertificateResponse();
        // Status 2 with a failure message; the whole download call must finish within 10 seconds,
        // and it is aborted on another thread if it does not.
        described.setStatus(2L);
        described.setStatusMsg("审核失败");
        when(sslClient.DescribeCertificate(any())).thenReturn(described);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> timeTask.downloadFile());
        // Without an issued certificate, nothing is downloaded.
        verify(sslClient, never()).DownloadCertificate(any());
    }

    /** conf/ 下原有的文件及其内容，目录记为 null */
    static Map<Path, byte[]> snapshot(Path conf) throws IOException {
        // A missing conf/ gives an empty map, so restore later deletes the whole tree.
        Map<Path, byte[]> kept = new HashMap<>();
        if (Files.exists(conf)) {
            try (Stream<Path> paths = Files.walk(conf)) {
                // Files.walk includes conf itself, so an existing conf/ is kept by restore.
                for (Path p : (Iterable<Path>) paths::iterator) {
                    kept.put(p, Files.isDirectory(p) ? null : Files.readAllBytes(p));
                }
            }
        }
        return kept;
    }

    /** 删除测试新建的文件，原有文件恢复原内容 */
    static void restore(Path conf, Map<Path, byte[]> kept) throws IOException {
        try (Stream<Path> paths = Files.walk(conf)) {
            // Reverse order puts children before their parents, so directories are already empty
            // when they are deleted; File.delete returns false rather than throwing.
            paths.sorted(Comparator.reverseOrder()).filter(p -> !kept.containsKey(p)).forEach(p -> p.toFile().delete());
        }
        for (Map.Entry<Path, byte[]> file : kept.entrySet()) {
            // Only files whose content changed are rewritten; directories, stored as null, are
            // skipped.
            if (file.getValue() != null && !Arrays.equals(Files.readAllBytes(file.getKey()), file.getValue())) {
                Files.write(file.getKey(), file.getValue());
            }
        }
    }
}
