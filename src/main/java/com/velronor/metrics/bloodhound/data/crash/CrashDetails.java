/*
 * Plain holder for the bulky crash data; CrashRecord.logCrash fills all three fields, which
 * serialize under crash_details.
 */
package com.velronor.metrics.bloodhound.data.crash;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

public class CrashDetails
{
	@SerializedName("stack_trace")
	public String[] stackTrace;

	@SerializedName("logcat")
	public List<String> logcat;

	@SerializedName("all_threads")
	public List<HashMap<String, Object>> allThreads;
}
