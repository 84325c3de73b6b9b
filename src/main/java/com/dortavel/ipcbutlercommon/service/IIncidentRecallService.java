/*
 * Declares storage and queries for event recall records. Records can be listed in a time window,
 * added directly or built from an event message, and deleted by id, by expiry or all at once.
 */
package com.dortavel.ipcbutlercommon.service;

import com.dortavel.ipcbutlercommon.entity.IncidentRecall;
import com.dortavel.ipcbutlercommon.incident.entity.vo.EventMessage;

import java.util.List;

/**
 * 事件回溯 服务类
 */
public interface IIncidentRecallService {

    IncidentRecall getIncidentRecallById(Integer id);

    IncidentRecall getIncidentRecall();

    /**
     * Both ends of the window are Long values, and the signature states no unit for them.
     */
    List<IncidentRecall> getIncidentRecallList(Long startTime, Long endTime);

    Integer addIncidentRecall(IncidentRecall incidentRecall);

    Integer updateIncidentRecall(IncidentRecall incidentRecall);

    Integer deleteIncidentRecallById(Integer id);

    /** 由事件消息添加事件回溯 */
    void addIncidentRecall(EventMessage eventMessage);

    /**
     * Takes a cut-off time. Which side of it counts as expired is left to the implementation.
     */
    void deleteExpiredIncidentRecall(Long expirationTime);

    void deleteAllIncidentRecall();
}
