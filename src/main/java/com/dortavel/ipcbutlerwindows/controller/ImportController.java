/*
 * Accepts an activation file upload at POST /import/facility and passes it unchanged to the import
 * service, returning that service's own Result as the response.
 */
package com.dortavel.ipcbutlerwindows.controller;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.service.IImportService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "激活文件导入模块功能接口")
@RestController
@RequestMapping("/import")
public class ImportController {

    @Resource
    private IImportService importService;

    /**
     * The multipart part must be named file, and any exception thrown by the service is not caught
     * here, so it propagates out of the endpoint.
     */
    @ApiOperation("激活文件导入")
    @PostMapping("facility")
    public Result importData(@RequestParam("file") MultipartFile file) throws Exception {
        return importService.importAuthorizationData(file);
    }
}
