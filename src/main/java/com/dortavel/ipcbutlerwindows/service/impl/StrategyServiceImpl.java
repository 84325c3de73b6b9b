/*
 * Stores strategies keyed by method name and sends each lookup, insert, update and delete straight
 * to StrategyMapper. addOrUpdateStrategy builds an upsert on top of getStrategyByMethod,
 * addStrategy and updateStrategy. It stores the given MQTT RPC data message as a JSON string
 * produced by Hutool's JSONUtil.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.entity.Strategy;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.service.IStrategyService;
import com.dortavel.ipcbutlerwindows.mapper.StrategyMapper;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class StrategyServiceImpl implements IStrategyService {
    @Resource
    private StrategyMapper strategyMapper;

    public Strategy getStrategyById(Integer id) {
    	return  strategyMapper.getStrategyById(id);
    }
    public Strategy getStrategy() {
        return strategyMapper.getStrategy();
    }
    public List<Strategy> getStrategyList() {
        return strategyMapper.getStrategyList();
    }
    public Integer addStrategy(Strategy strategy) {
       return strategyMapper.addStrategy(strategy);
    }
    public Integer updateStrategy(Strategy strategy) {
        return strategyMapper.updateStrategy(strategy);
    }
    public Integer deleteStrategyById(Integer id) {
        return strategyMapper.deleteStrategyById(id);
    }
	@Override
	public Strategy getStrategyByMethod(String method) {
		return strategyMapper.getStrategyByMethod(method);
	}
	
	/**
	 * The method string is passed to the mapper unchanged; any pattern matching is left to the
	 * mapper.
	 */
	public List<Strategy> getStrategyByMethodLike(String method){
		return strategyMapper.getStrategyByMethodLike(method);
		
	}

    /**
     * Upsert keyed by method name. If no strategy exists, a new one is inserted with both the
     * method and the serialized message. Otherwise the update carries only the existing id and the
     * new message, so the method field is not set on that path.
     */
    public void addOrUpdateStrategy(MqttRpcDataMessage dataMessage, String method) {

        Strategy strategy = this.getStrategyByMethod(method);
        // ObjectUtil.isEmpty treats a null lookup result as empty, and that case sends the call
        // down the insert branch.
        if (ObjectUtil.isEmpty(strategy)) {
            this.addStrategy(Strategy.builder().method(method)
                    .mqttRpcDataMessage(JSONUtil.toJsonStr(dataMessage)).build());
        } else {
            this.updateStrategy(Strategy.builder().id(strategy.getId())
                    .mqttRpcDataMessage(JSONUtil.toJsonStr(dataMessage)).build());
        }
    }

	@Override
	public void deleteAllStrategy() {
		strategyMapper.deleteAllStrategy();
	}
}
