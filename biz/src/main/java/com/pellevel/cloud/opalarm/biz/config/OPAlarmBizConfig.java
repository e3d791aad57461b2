/*
 * Spring configuration that binds TSDBPlantformProperties from application settings so it can be
 * injected as a bean.
 */
package com.pellevel.cloud.opalarm.biz.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({TSDBPlantformProperties.class})
public class OPAlarmBizConfig {
}
