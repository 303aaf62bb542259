// stand-in(替身): af-v4 的 LiuLi 配置服务, 从 stubs/liuli.json 读取命名配置
package com.af.v4.system.common.liuli.config.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class LiuLiConfigService {
    public JSONObject get(String name) {
        try {
            return new JSONObject(Files.readString(Path.of("stubs", "liuli.json"))).getJSONObject(name);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
