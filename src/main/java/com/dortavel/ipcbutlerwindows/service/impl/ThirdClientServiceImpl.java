/*
 * Exposes third-party client records, keyed by a string client id, as a Spring service. Every
 * method forwards its arguments to ThirdClientMapper and returns the mapper's result unchanged.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import com.dortavel.ipcbutlerwindows.entity.ThirdClient;
import com.dortavel.ipcbutlerwindows.mapper.ThirdClientMapper;
import com.dortavel.ipcbutlerwindows.service.ThirdClientService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ThirdClientServiceImpl implements ThirdClientService {

    @Resource
    private ThirdClientMapper thirdClientMapper;
    @Override
    public int deleteByPrimaryKey(String clientid) {
        return thirdClientMapper.deleteByPrimaryKey(clientid);
    }

    @Override
    public int insert(ThirdClient record) {
        return thirdClientMapper.insert(record);
    }

    @Override
    public ThirdClient selectByPrimaryKey(String clientid) {
        return thirdClientMapper.selectByPrimaryKey(clientid);
    }

    @Override
    public int updateByPrimaryKeySelective(ThirdClient record) {
        return thirdClientMapper.updateByPrimaryKeySelective(record);
    }

    @Override
    public ThirdClient selectByHostAndPort(String host, Integer port) {
        return thirdClientMapper.selectByHostAndPort(host, port);
    }
}
