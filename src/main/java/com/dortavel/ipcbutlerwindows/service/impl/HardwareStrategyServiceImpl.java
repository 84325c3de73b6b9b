/*
 * Exposes hardware strategy records through the service interface by passing each call straight to
 * HardwareStrategyMapper, with no checks or conversion of its own. Results and row counts come
 * back exactly as the mapper returns them.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import com.dortavel.ipcbutlercommon.entity.HardwareStrategy;
import com.dortavel.ipcbutlercommon.service.IHardwareStrategyService;
import com.dortavel.ipcbutlerwindows.mapper.HardwareStrategyMapper;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class HardwareStrategyServiceImpl implements IHardwareStrategyService {
    @Resource
    private HardwareStrategyMapper hardwareStrategyMapper;

    /**
     * A null id is passed unchanged to the mapper.
     */
    @Override
    public HardwareStrategy getHardwareStrategyById(Integer id) {
        return hardwareStrategyMapper.getHardwareStrategyById(id);
    }

    /**
     * Takes no key, so the mapper query alone decides which single record comes back.
     */
    @Override
    public HardwareStrategy getHardwareStrategy() {
        return hardwareStrategyMapper.getHardwareStrategy();
    }

    @Override
    public List<HardwareStrategy> getHardwareStrategyList() {
        return hardwareStrategyMapper.getHardwareStrategyList();
    }

    @Override
    public Integer addHardwareStrategy(HardwareStrategy hardwareStrategy) {
        return hardwareStrategyMapper.addHardwareStrategy(hardwareStrategy);
    }

    @Override
    public Integer updateHardwareStrategy(HardwareStrategy hardwareStrategy) {
        return hardwareStrategyMapper.updateHardwareStrategy(hardwareStrategy);
    }

    @Override
    public Integer deleteHardwareStrategyById(Integer id) {
        return hardwareStrategyMapper.deleteHardwareStrategyById(id);
    }

    /**
     * Looks records up by their request id string rather than by the numeric id.
     */
    public HardwareStrategy getHardwareStrategyByRequestId(String requestId) {
        return hardwareStrategyMapper.getHardwareStrategyByRequestId(requestId);
    }

    /**
     * Removes every strategy record at once, unlike deleteHardwareStrategyById.
     */
    @Override
    public void deleteAllHardwareStrategy() {
        hardwareStrategyMapper.deleteAllHardwareStrategy();
    }
}
