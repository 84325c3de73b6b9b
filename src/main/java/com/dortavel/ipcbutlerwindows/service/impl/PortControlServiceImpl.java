/*
 * Forwards each port-control operation to PortControlMapper and returns its result unchanged, with
 * no checks or caching of its own.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import com.dortavel.ipcbutlercommon.entity.PortControl;
import com.dortavel.ipcbutlercommon.service.IPortControlService;
import com.dortavel.ipcbutlerwindows.mapper.PortControlMapper;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class PortControlServiceImpl implements IPortControlService {
    @Resource
    private PortControlMapper portControlMapper;

    @Override
    public PortControl getPortControlById(Integer id) {
        return portControlMapper.getPortControlById(id);
    }

    @Override
    public PortControl getPortControl() {
        return portControlMapper.getPortControl();
    }

    @Override
    public List<PortControl> getPortControlList() {
        return portControlMapper.getPortControlList();
    }

    @Override
    public Integer addPortControl(PortControl portControl) {
        return portControlMapper.addPortControl(portControl);
    }

    @Override
    public Integer updatePortControl(PortControl portControl) {
        return portControlMapper.updatePortControl(portControl);
    }

    @Override
    public Integer deletePortControlById(Integer id) {
        return portControlMapper.deletePortControlById(id);
    }

    public PortControl getPortControlByRequestId(String requestId) {
        return portControlMapper.getPortControlByRequestId(requestId);
    }



    /**
     * Deletes every port-control row; nothing filters the delete.
     */
    @Override
    public void deleteAllPortControl() {
        portControlMapper.deleteAllPortControl();
    }
}
