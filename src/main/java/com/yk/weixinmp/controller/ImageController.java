/*
 * Proxies image requests under /upload/ and /upload2/ to the business server, reusing the request
 * path unchanged and streaming the remote body back as the response body.
 */
package com.yk.weixinmp.controller;

import com.yk.weixinmp.bean.ServerParam;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ImageController {

    @Resource
    ServerParam serverParam;

    @GetMapping({"/upload/**","/upload2/**"})
    public ResponseEntity<InputStreamResource> getImage(HttpServletRequest request) throws IOException {
        // The configured server URL is a format template containing /wx/%s. Removing that part
        // leaves the server root, so a request for /upload/a.jpg is fetched from root +
        // /upload/a.jpg.
        String serverUrl=serverParam.getServerUrl().replace("/wx/%s","");

        String imageUrl = serverUrl+request.getRequestURI();
        URL url = new URL(imageUrl);
        URLConnection connection = url.openConnection();
        InputStream inputStream = connection.getInputStream();

        InputStreamResource inputStreamResource = new InputStreamResource(inputStream);

        // The content type is always JPEG, whatever the remote server actually sent.
        return ResponseEntity.ok()
                .contentType(MediaType.IMAGE_JPEG)
                .body(inputStreamResource);
    }
}
