/*
 * MyBatis mapper for third-party client records keyed by a string id, with a lookup by host and
 * port.
 */
package com.dortavel.ipcbutlerwindows.mapper;

import com.dortavel.ipcbutlerwindows.entity.ThirdClient;

import org.apache.ibatis.annotations.Param;

public interface ThirdClientMapper {
    int deleteByPrimaryKey(String id);

    int insert(ThirdClient record);

    ThirdClient selectByPrimaryKey(String id);

    /**
     * The name follows MyBatis Generator's selective update, which writes only non-null fields.
     */
    int updateByPrimaryKeySelective(ThirdClient record);

    /**
     * Single-row result: null if no client has this host and port; an exception if several do.
     */
    ThirdClient selectByHostAndPort(@Param("host") String host,@Param("port") Integer port);
}
