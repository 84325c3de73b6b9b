/*
 * Declares data access for hardware interface strategy records: by id, a single record with no
 * key, the full list, by request id, insert, update, delete by id and delete all.
 */
package com.dortavel.ipcbutlercommon.service;

import com.dortavel.ipcbutlercommon.entity.HardwareStrategy;

import java.util.List;

/**
 * 硬件接口 服务类
 */
public interface IHardwareStrategyService {

    HardwareStrategy getHardwareStrategyById(Integer id);

    HardwareStrategy getHardwareStrategy();

    List<HardwareStrategy> getHardwareStrategyList();

    Integer addHardwareStrategy(HardwareStrategy hardwareStrategy);

    Integer updateHardwareStrategy(HardwareStrategy hardwareStrategy);

    Integer deleteHardwareStrategyById(Integer id);

    HardwareStrategy getHardwareStrategyByRequestId(String requestId);

    void deleteAllHardwareStrategy();
}
