/*
 * Spring component that takes all of its power behaviour from PowerManager unchanged.
 */
package com.dortavel.ipcbutlerwindows.attributes.manager;

import com.dortavel.ipcbutlerframe.attributes.manager.def.PowerManager;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class WinPowerManagerManager extends PowerManager {


}
