/*
 * Holds the framework.tsdb database platform setting, limited to the two enum values below; it
 * stays null when unset.
 */
package com.pellevel.cloud.opalarm.biz.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Setter
@Getter
@ConfigurationProperties("framework.tsdb")
public class TSDBPlantformProperties {

	private DatabasePlatform databasePlatform;

	public enum DatabasePlatform {
		iotCenter,
		dataCenter
	}
}
