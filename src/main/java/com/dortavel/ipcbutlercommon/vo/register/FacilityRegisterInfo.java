/*
 * Device registration data: product, tenant and device identity, credentials, MQTT and gateway
 * addresses, and the registration result with its expiry and token update times.
 */
package com.dortavel.ipcbutlercommon.vo.register;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备注册信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FacilityRegisterInfo {
    private Integer id;
    private Long productId;
    private String tenantId;
    private String facilityCode;
    private String secretKey;
    private String token;
    private String mqttAddrHost;
    /**
     * Hosts and ports are kept as strings, for the MQTT broker and the gateway alike.
     */
    private String mqttAddrPort;
    private String gatewayHost;
    private String gatewayPort;
    /** 注册结果码（200 成功） */
    private Integer registerCode;
    private String registerMsg;
    private Date registerExpirationTime;
    private Date tokenUpdateTime;
}
