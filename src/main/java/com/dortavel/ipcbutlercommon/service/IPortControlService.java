/*
 * Declares data access for network port control records: by id, a single record with no key, the
 * full list, by request id, insert, update, delete by id and delete all.
 */
package com.dortavel.ipcbutlercommon.service;

import com.dortavel.ipcbutlercommon.entity.PortControl;

import java.util.List;

/**
 * 网络端口 服务类
 */
public interface IPortControlService {

    PortControl getPortControlById(Integer id);

    PortControl getPortControl();

    List<PortControl> getPortControlList();

    Integer addPortControl(PortControl portControl);

    Integer updatePortControl(PortControl portControl);

    Integer deletePortControlById(Integer id);

    PortControl getPortControlByRequestId(String requestId);

    void deleteAllPortControl();
}
