/*
 * Stores the software-install catalogue and refreshes it from a gateway over HTTP.
 * syncSoftwareInstall builds a URL from the registered facility's gateway address and a configured
 * path template, then fetches JSON. When the response code is 0, it replaces the local table with
 * the returned rows, renaming the remote fields to local column keys. Any exception marks the
 * transaction rollback-only and returns a failure Result instead of throwing.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.dortavel.ipcbutlercommon.entity.SoftwareInstall;
import com.dortavel.ipcbutlercommon.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlercommon.service.ISoftwareInstallService;
import com.dortavel.ipcbutlercommon.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerwindows.mapper.SoftwareInstallMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
@Slf4j
public class SoftwareInstallServiceImpl implements ISoftwareInstallService {
    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;
    @Value("${apq.url.install}")
    private String installUrl;

    @Resource
    private SoftwareInstallMapper softwareInstallMapper;

    @Override
    public SoftwareInstall getSoftwareInstallById(Integer id) {
        return softwareInstallMapper.getSoftwareInstallById(id);
    }

    @Override
    public SoftwareInstall getSoftwareInstall() {
        return softwareInstallMapper.getSoftwareInstall();
    }

    @Override
    public List<SoftwareInstall> getSoftwareInstallList(SoftwareInstall softwareInstall) {
        return softwareInstallMapper.getSoftwareInstallList(softwareInstall);
    }

    @Override
    public Integer addSoftwareInstall(SoftwareInstall softwareInstall) {
        return softwareInstallMapper.addSoftwareInstall(softwareInstall);
    }

    /**
     * Expects maps keyed by the column names that syncSoftwareInstall builds.
     */
    public Integer addSoftwareInstallListIgnore(List<Map<String, Object>> list) {
        return softwareInstallMapper.addSoftwareInstallListIgnore(list);
    }

    @Override
    public Integer updateSoftwareInstall(SoftwareInstall softwareInstall) {
        return softwareInstallMapper.updateSoftwareInstall(softwareInstall);
    }

    @Override
    public Integer deleteSoftwareInstall() {
        return softwareInstallMapper.deleteSoftwareInstall();
    }


    /**
     * With NESTED propagation, a call inside an existing transaction runs in a savepoint, so the
     * rollback-only mark undoes only this sync. With no outer transaction, a new transaction is
     * started.
     */
    @Override
    @Transactional(propagation = Propagation.NESTED)
    public Result syncSoftwareInstall() {
        try {
            FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfo();
            String url = facilityRegisterInfo.getGatewayHost() + ":" + facilityRegisterInfo.getGatewayPort() + (StrUtil.format(installUrl, facilityRegisterInfo.getFacilityCode(), facilityRegisterInfo.getTenantId()));
            JSONObject rsp = JSONUtil.parseObj(HttpUtil.get(url));

            // A missing code reads as null, which is also not equal to 0, so it fails with the
            // response's msg.
            if (ObjectUtil.notEqual(rsp.getInt("code"), 0))
                return Result.fail(rsp.getStr("msg"));
            log.debug("syncSoftwareInstall-resp:{}", rsp.toString());
            JSONArray rows = rsp.getJSONArray("rows");
            log.info("同步装机软件的数量: {}", rows == null ? 0 : rows.size());
            // An empty or absent rows array is taken as the full remote list, so the local table
            // is cleared rather than left as it was.
            if (CollUtil.isEmpty(rows)) {
                deleteSoftwareInstall();
                return Result.ok(Collections.emptyList());
            }
            // Renames remote keys to local ones: installId to id, url to fileUrl, createBy to
            // createdBy. createTime is kept as a raw object, while the other fields become
            // strings. A row that is not a JSON object throws ClassCastException, which the catch
            // below handles.
            List<Map<String, Object>> list = rows.stream()
                    .map(JSONObject.class::cast)
                    .map(o -> {
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", o.getStr("installId"));
                        map.put("fileName", o.getStr("fileName"));
                        map.put("fileSize", o.getStr("fileSize"));
                        map.put("version", o.getStr("version"));
                        map.put("fileUrl", o.getStr("url"));
                        map.put("description", o.getStr("description"));
                        map.put("createdBy", o.getStr("createBy"));
                        map.put("createdTime", o.get("createTime"));
                        return map;
                    }).collect(Collectors.toList());
            // The delete comes before the insert in the same transaction, so a failed insert also
            // rolls back the delete and the old rows survive.
            deleteSoftwareInstall();
            addSoftwareInstallListIgnore(list);
            log.info("同步装机软件成功");
            return Result.ok("同步装机软件成功");
        } catch (Exception e) {
            log.error("客户端系统异常", e);
            // Needs an active transaction, which the @Transactional proxy supplies when this
            // method is called through the Spring bean.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return Result.fail("同步装机软件失败，请检查网络或授权文件后再试!");
        }
    }
}
