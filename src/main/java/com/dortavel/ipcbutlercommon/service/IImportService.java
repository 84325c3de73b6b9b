/*
 * Declares the import of an uploaded authorization file and the decoding and checking of a license
 * string into registration data. It also declares sending that registration and sending attribute
 * specifications.
 */
package com.dortavel.ipcbutlercommon.service;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;

import org.springframework.web.multipart.MultipartFile;

/**
 * 激活文件导入 服务类
 */
public interface IImportService {

    /** 导入设备注册信息 */
    Result importAuthorizationData(MultipartFile file) throws Exception;

    /** 初始化数据 */
    void initData(String method);

    /**
     * The declared RuntimeException does not force callers to catch decoding failures.
     */
    FacilityRegisterInfo checkLicAndDecode(String lic) throws RuntimeException;

    Boolean sendRegister(FacilityRegisterInfo facilityRegisterInfo);

    void sendAttributesSpecifications();
}
