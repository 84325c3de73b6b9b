/*
 * Serves /strategy/local for local control settings. GET returns the service's EndpointMonitor
 * list, and POST hands a submitted EndpointMonitor to configLocal and reports what comes back.
 * This class does not extend BaseController, so no paging helpers apply.
 */
package com.dortavel.ipcbutlerwindows.controller;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.incident.entity.EndpointMonitor;
import com.dortavel.ipcbutlerwindows.service.StrategyConfigService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 本机管控
 */
@RestController
@RequestMapping("/strategy")
public class StrategyConfigController {

    private static final Logger log = LoggerFactory.getLogger(StrategyConfigController.class);

    @Resource
    private StrategyConfigService strategyConfigServiceImpl;

    @GetMapping("local")
    public Result<List<EndpointMonitor>> getLocalConfig(){
        // The list from the service is wrapped as a success whatever its size, including an empty
        // list.
        return Result.ok(strategyConfigServiceImpl.getEndpointMonitor());
    }

    @PostMapping("local")
    public Result configLocal(@RequestBody EndpointMonitor localConfig){
        // Any exception from the service is caught below, logged with its stack trace, and
        // returned as a failure Result carrying the exception's message, so it does not propagate
        // out of this method.
        try {
            EndpointMonitor configLocal = strategyConfigServiceImpl.configLocal(localConfig);
            // A null from configLocal is reported as failure with 配置不存在 rather than as an empty
            // success.
            if (null == configLocal) {
                return Result.fail("配置不存在");
            }
            return Result.ok(configLocal);
        } catch (Exception e) {
            log.error("configLocal error", e);
            return Result.fail(e.getMessage());
        }
    }

}
