/*
 * A single client configuration entry, held as a string key and a string value with an id.
 */
package com.dortavel.ipcbutlercommon.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 客户端配置项（key/value）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IpcButlerConfig {
    private Integer id;
    private String key;
    private String value;
}
