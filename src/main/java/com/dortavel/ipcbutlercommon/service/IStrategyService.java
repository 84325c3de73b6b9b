/*
 * Declares data access for control strategy records. Records can also be looked up by method name,
 * exactly or by pattern, and added or updated from an MQTT RPC data message.
 */
package com.dortavel.ipcbutlercommon.service;

import com.dortavel.ipcbutlercommon.entity.Strategy;
import com.dortavel.ipcbutlercommon.mqttservice.entity.data.MqttRpcDataMessage;

import java.util.List;

/**
 * 管控策略 服务类
 */
public interface IStrategyService {

    Strategy getStrategyById(Integer id);

    Strategy getStrategy();

    List<Strategy> getStrategyList();

    Integer addStrategy(Strategy strategy);

    Integer updateStrategy(Strategy strategy);

    Integer deleteStrategyById(Integer id);

    Strategy getStrategyByMethod(String method);

    /**
     * Returns a list for a pattern match, where getStrategyByMethod returns a single Strategy.
     */
    List<Strategy> getStrategyByMethodLike(String method);

    /** 按 method 新增或更新策略 */
    void addOrUpdateStrategy(MqttRpcDataMessage dataMessage, String method);

    /**
     * Removes every strategy record.
     */
    void deleteAllStrategy();
}
