/*
 * Offers /ipcButlerConfig endpoints that list all configuration entries, switch on local
 * configuration, and read or apply the local configuration through the config service. Only
 * configLocal guards against errors: it logs the exception and turns it into a failure Result,
 * while the other endpoints let exceptions propagate.
 */
package com.dortavel.ipcbutlerwindows.controller;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.entity.IpcButlerConfig;
import com.dortavel.ipcbutlercommon.entity.LocalConfigVo;
import com.dortavel.ipcbutlercommon.service.IpcButlerConfigService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ipcButlerConfig")
public class IpcButlerConfigController {

    private static final Logger log = LoggerFactory.getLogger(IpcButlerConfigController.class);
    @Resource
    private IpcButlerConfigService ipcButlerConfigServiceImpl;

    @GetMapping("selectAll")
    public Result<List<IpcButlerConfig>> selectAll() {
        return Result.ok(ipcButlerConfigServiceImpl.selectAll());
    }

    /**
     * Writes the value "1" under the key localConfigEnabled; the method returns void, so the
     * client gets no Result body whether or not anything changed.
     */
    @PostMapping("enableLocal")
    public void enableLocal() {
        ipcButlerConfigServiceImpl.updateValByKey("localConfigEnabled", "1");
    }

    @GetMapping("getLocalConfig")
    public Result<LocalConfigVo> getLocalConfig() {
        return Result.ok(ipcButlerConfigServiceImpl.getLocalConfig());
    }

    @PostMapping("configLocal")
    public Result configLocal(@RequestBody LocalConfigVo localConfigVo) {
        try {
            LocalConfigVo configLocal = ipcButlerConfigServiceImpl.configLocal(localConfigVo);
            return Result.ok(configLocal);
        } catch (Exception e) {
            log.error("configLocal error", e);
            return Result.fail(e.getMessage());
        }
    }

}
