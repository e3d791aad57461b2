/*
 * Formats epoch-millisecond timestamps as yyyy-MM-dd HH:mm:ss text in the JVM's default time zone.
 */
package com.pellevel.cloud.opalarm.biz.config;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class TimestampUtils {
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static void main(String[] args) {
		Integer a = 10;
		Double b = 10.0;
		System.out.println(a < b);
		List<String> la = new ArrayList<>();
		la.add("aaa");
		la.add("bbb");
		la.add("ccc");

		List<String> lb = new ArrayList<>();
		lb.retainAll(la);
		System.out.println(la);
	}

	public static String formatTimestamp(Long timestamp) {
		// Null and 0 both give an empty string, so the epoch instant itself is never formatted;
		// e.g. 86400000 gives 1970-01-02 00:00:00 when the zone is UTC.
		if (timestamp == null || timestamp == 0L){
			return "";
		}
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()).format(DATE_FORMATTER);
	}
}
