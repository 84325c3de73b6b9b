/*
 * Starts the Spring Boot application with components scanned across all com.dortavel packages, the
 * windows mappers scanned, the JDBC DataSource auto-configuration excluded and scheduling enabled.
 * A static block first appends the working directory's lib folder to java.library.path. After
 * injection, initSysSetting puts the stored settings into the shared ApplicationContext, refreshes
 * the config cache and initializes the hardware control library. main then creates the hidden
 * .temp folder, and stopServer undoes the hardware setup at shutdown.
 */
package com.dortavel.ipcbutlerwindows;

import cn.hutool.system.SystemUtil;

import com.dortavel.ipcbutlercommon.entity.SysSetting;
import com.dortavel.ipcbutlercommon.common.utils.WaitUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlercommon.service.ISysSettingService;
import com.dortavel.ipcbutlercommon.service.IpcButlerConfigService;
import com.dortavel.ipcbutlerwindows.service.IFacilityOfflineService;
import com.dortavel.ipcbutlerframe.event.utils.ApqHwController;

import java.io.File;
import java.nio.file.Files;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@ComponentScan(basePackages = {"com.dortavel.**"})
@MapperScan(value = {"com.dortavel.ipcbutlerwindows.mapper"})
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class})
@EnableScheduling
public class IpcButlerWindowsApplication {

    private static final Logger log = LoggerFactory.getLogger(IpcButlerWindowsApplication.class);

    static {
        String libPath = System.getProperty("java.library.path");
        // 运行环境下添加dll库路径，并让外部知道
        if (SystemUtil.getOsInfo().isWindows()) {
            // Windows path lists use ';' and '\' separators, so a working directory of C:\app adds
            // ';C:\app\lib'; other systems get ':' and '/' instead.
            libPath += ";" + System.getProperty("user.dir") + "\\lib";
        } else {
            libPath += ":" + System.getProperty("user.dir") + "/lib";
        }
        System.setProperty("java.library.path", libPath);
        log.info("java.library.path: {}", libPath);
    }
    
    @Resource
    private ISysSettingService sysSettingService;
    
    @Resource
    private IpcButlerConfigService butlerConfigService;
    
    @Resource
    private IFacilityOfflineService facilityOfflineService;

    public static void main(String[] args) {
        SpringApplication.run(IpcButlerWindowsApplication.class, args);
        // This runs only after run returns, so it follows every startup callback, including
        // initSysSetting.
        initTempFile();
    }
    
    @PostConstruct
    private void initSysSetting() {
        // 获取系统配置数据
        SysSetting sysSetting = sysSettingService.getSysSetting();
        // The settings go into ApplicationContext before the config cache refresh below.
        ApplicationContext.setSysSetting(sysSetting);
        
        butlerConfigService.updateAppContextConfigCache();

        // A false result is only logged, and startup continues.
        boolean result = ApqHwController.initApqHwControl();
        log.info("APQ_HWPORT_Initialize ret:{}", result);
    }

    // An existing hidden .temp is left alone, a visible one is hidden, and a missing one is
    // created as a directory and then hidden. Any error, such as dos:hidden being unsupported on
    // the file system, is logged and not thrown.
    private static void initTempFile() {
        try {
            String tempFilePath = ApplicationContext.getAppPath() + File.separator + ".temp";
            File tempFile = new File(tempFilePath);
            // 如果文件已存在
            if (tempFile.exists()) {
                // 检查文件是否是隐藏文件
                if (tempFile.isHidden()) {
                    return;
                } else {
                    // 设置文件为隐藏属性
                    Files.setAttribute(tempFile.toPath(), "dos:hidden", true);
                }
            } else {
                // 创建文件夹
                tempFile.mkdirs();
                // 设置文件夹为隐藏属性
                Files.setAttribute(tempFile.toPath(), "dos:hidden", true);
            }
        } catch (Exception e) {
            log.error("init temp file error.", e);
        }
    }
    
    /**
     * 程序退出
     */
    @PreDestroy
    public void stopServer() {
        log.info("ipc butler stop.");
        // The offline notice goes out first, and both notification unregistrations come before
        // unInitApqHwControl releases the library. Each step's boolean result is only logged, so a
        // false result does not skip the steps after it.
        facilityOfflineService.notifyFacilityOffline("programExits");
        // 注销设备插拔事件
        boolean result = ApqHwController.unRegisterNormalDeviceNotification();
        log.info("APQ_HWPORT_UnRegisterDeviceNotification ret:{}", result);
        // 注销网络插拔事件
        result = ApqHwController.unRegisterNetworkDeviceNotification();
        log.info("APQ_HWPORT_UnRegisterNetworkNotification ret:{}", result);
        // 释放资源
        result = ApqHwController.unInitApqHwControl();
        log.info("APQ_HWPORT_Uninitialize ret:{}", result);
        
        // Holds the shutdown thread for 5000 ms after the release calls.
        WaitUtil.waitMilli(5000L);
    }
}
