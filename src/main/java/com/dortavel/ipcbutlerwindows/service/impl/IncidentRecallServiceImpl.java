/*
 * Stores and clears incident recall records through IncidentRecallMapper. Most methods pass
 * straight through to the mapper. The EventMessage overload builds a record from an event's
 * details and saves it through the entity overload.
 */
package com.dortavel.ipcbutlerwindows.service.impl;

import cn.hutool.core.date.DateUtil;

import com.dortavel.ipcbutlercommon.entity.IncidentRecall;
import com.dortavel.ipcbutlercommon.entity.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.incident.entity.vo.EventMessage;
import com.dortavel.ipcbutlercommon.service.IIncidentRecallService;
import com.dortavel.ipcbutlerwindows.mapper.IncidentRecallMapper;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class IncidentRecallServiceImpl implements IIncidentRecallService {

    @Resource
    private IncidentRecallMapper incidentRecallMapper;

    @Override
    public IncidentRecall getIncidentRecallById(Integer id) {
        return incidentRecallMapper.getIncidentRecallById(id);
    }

    @Override
    public IncidentRecall getIncidentRecall() {
        return incidentRecallMapper.getIncidentRecall();
    }

    @Override
    public List<IncidentRecall> getIncidentRecallList(Long startTime, Long endTime) {
        // Both bounds are passed to the mapper as given, and the mapper's query decides whether
        // they are inclusive.
        return incidentRecallMapper.getIncidentRecallList(startTime, endTime);
    }

    @Override
    public Integer addIncidentRecall(IncidentRecall incidentRecall) {
        return incidentRecallMapper.addIncidentRecall(incidentRecall);
    }

    @Override
    public Integer updateIncidentRecall(IncidentRecall incidentRecall) {
        return incidentRecallMapper.updateIncidentRecall(incidentRecall);
    }

    @Override
    public Integer deleteIncidentRecallById(Integer id) {
        return incidentRecallMapper.deleteIncidentRecallById(id);
    }

    /***
     * 添加事件召回
     */
    public void addIncidentRecall(EventMessage eventMessage) {
        // Params must be an EventMessageDetail, or the cast throws ClassCastException. init() runs
        // before collectionTime is read from the detail map.
        EventMessage.EventMessageDetail eventMessageDetail = (EventMessage.EventMessageDetail) eventMessage.getParams();
        eventMessageDetail.init();
        // collectionTime must be stored as a Long, and DateUtil.date turns it into the record's
        // upsert time.
        Long collectionTime = (Long) eventMessageDetail.get("collectionTime");
        // An event without a reported level is recorded at the HIGH level.
        addIncidentRecall(IncidentRecall.builder()
                .name(eventMessageDetail.getReportIncidentName())
                .outlierDesc(eventMessageDetail.getOutlierDesc())
                .upsertTime(DateUtil.date(collectionTime))
                .warningLevel(Objects.isNull(eventMessageDetail.getReportIncidentLevel()) ? IncidentLevelEnum.HIGH.getLevel() : eventMessageDetail.getReportIncidentLevel().getLevel())
                .build());
    }

    /**
     * 删除指定时间之前的事件召回信息
     */
    @Override
    public void deleteExpiredIncidentRecall(Long expirationTime) {
        // The expiration value is passed through unchanged, and its unit is whatever the mapper
        // compares against.
        incidentRecallMapper.deleteExpiredIncidentRecall(expirationTime);
    }

    /**
     * 删除全部事件召回信息
     */
    @Override
    public void deleteAllIncidentRecall() {
        incidentRecallMapper.deleteAllIncidentRecall();
    }
}
