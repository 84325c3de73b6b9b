package com.dortavel.ipcbutlerwindows.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 程序配置：上报驱动信息时按设备类型/设备名称过滤（为空则不过滤）
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "apq.driver")
public class AppConfig {

    /** 设备类型过滤 */
    private List<String> deviceClass = new ArrayList<>();

    /** 设备名称过滤（包含即匹配） */
    private List<String> deviceName = new ArrayList<>();
}
