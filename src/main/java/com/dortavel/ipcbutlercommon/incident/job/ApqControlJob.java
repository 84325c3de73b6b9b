package com.dortavel.ipcbutlercommon.incident.job;

import org.springframework.stereotype.Component;

/**
 * APQ 管控任务（注入处保留，无调用）
 */
@Component
public class ApqControlJob {
}
