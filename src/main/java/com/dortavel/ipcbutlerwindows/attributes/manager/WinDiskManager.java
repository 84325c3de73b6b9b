/*
 * Reads disk serial numbers by running the wmic command and returns them as one comma-separated
 * FacilityAttrContent.
 */
package com.dortavel.ipcbutlerwindows.attributes.manager;

import cn.hutool.core.collection.CollUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlerframe.attributes.manager.def.DiskManager;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WinDiskManager extends DiskManager {

	private static final Logger log = LoggerFactory.getLogger(WinDiskManager.class);

	public static final String WMIC_DISKDRIVE_GET_SERIALNUMBER = "wmic diskdrive get serialnumber";
	
	/**
	 * 获取硬盘序列号
	 */
	@Override
	public FacilityAttrContent getDiskSN() {
		List<String> diskSerialnumberList = CommandExecutionUtil.executeWinCommand(
				WMIC_DISKDRIVE_GET_SERIALNUMBER);
		// No output at all gives null rather than an empty content.
		if (CollUtil.isEmpty(diskSerialnumberList)) {
			return null;
		}
		log.debug("the diskSerialnumberList: {}", diskSerialnumberList);
		// Each line is trimmed, and blank lines and the SerialNumber column header are dropped.
		// For example, lines "SerialNumber", " ABC123 " and "" leave "ABC123", and two disks are
		// joined as "ABC123,XYZ9" with no space.
		List<String> filteredList = diskSerialnumberList.stream().map(String::trim)
				.filter(s -> !s.isEmpty() && !"SerialNumber".equals(s))
				.collect(Collectors.toList());
		// Output holding only the header and blank lines also gives null.
		if (CollUtil.isEmpty(filteredList)) {
			return null;
		}
		return FacilityAttrContent.builder().attrData(String.join(",", filteredList)).build();
	}

}
