/*
 * Returns lines of log files from the working directory's log folder over HTTP, gated by a fixed
 * token parameter. getLogs chooses between reading a whole file (lines=0) and only its last N
 * lines. Both readers resolve the name inside the log folder and refuse paths that normalize
 * outside it. They report problems as a one-element list holding a message rather than as an error
 * status.
 */
package com.yk.weixinmp.controller;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LogController {
    private static final Logger log = LoggerFactory.getLogger(LogController.class);

//读取日志信息
    public List<String> readLogFile(String name) {
        try {
            Path logDir=Paths.get(System.getProperty("user.dir"),"log").normalize();
            // Normalizing removes .. segments, so a name like ../app.jar resolves outside log and
            // fails the startsWith check, which compares whole path components.
            Path path=Paths.get(System.getProperty("user.dir")+"/log/"+name).normalize();
            // 只允许读取日志目录下的文件
            if (!path.startsWith(logDir)){
                return List.of("非法访问");
            }
            if (!Files.exists(path)){
                return List.of("文件不存在");
            }
            // Reads with the platform default charset, which is why getLogs logs that charset.
            return Files.readAllLines(path, Charset.defaultCharset());
        } catch (IOException e) {
            return List.of("访问错误"+e.getMessage());
        }
    }

    public List<String> readLogFile(int numLines,String name) {
        List<String> lines = null ;
        try {
            Path logDir=Paths.get(System.getProperty("user.dir"),"log").normalize();
            Path path=Paths.get(System.getProperty("user.dir")+"/log/"+name).normalize();
            // 只允许读取日志目录下的文件
            if (!path.startsWith(logDir)){
                return List.of("非法访问");
            }
             if (!Files.exists(path)){
                return List.of("文件不存在");
            }
            lines = Files.readAllLines(path, Charset.defaultCharset());
        } catch (IOException e) {
            return List.of("访问错误"+e.getMessage());
        }
        int start = Math.max(lines.size() - numLines, 0);
        return lines.subList(start, lines.size());
    }

    @GetMapping("/logs")
    public List<String> getLogs(@RequestParam(value = "lines", defaultValue = "100") int lines,
                                @RequestParam(value = "name", defaultValue = "info.log") String name, String token) {
        // The token is a plain request parameter; a missing or different value gets the refusal
        // message.
        if (!"LOG_ACCESS_TOKEN_PLACEHOLDER".equals(token)) {
            return List.of("非法访问");
        }
        try {
            log.info("文件编码：{}",Charset.defaultCharset());
            // 0 means the whole file; any other count goes to the tail reader.
            if (lines==0){
                return readLogFile(name);
            }else{
                return readLogFile(lines,name);
            }
        } catch (Exception e) {
            return List.of("读取文件错误: " + e.getMessage());
        }
    }
}
