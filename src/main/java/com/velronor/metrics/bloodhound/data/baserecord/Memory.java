/*
 * Takes a snapshot of this process's memory use when constructed, copying the Dalvik, native and
 * other PSS, private dirty and shared dirty figures from android.os.Debug into fields that Gson
 * serializes.
 */
package com.velronor.metrics.bloodhound.data.baserecord;

import android.os.Debug;

import com.google.gson.annotations.SerializedName;

public class Memory
{
	@SerializedName("dalvikPrivateDirty")
	int dalvikPrivateDirty;

	@SerializedName("dalvikPss")
	int dalvikPss;

	@SerializedName("dalvikSharedDirty")
	int dalvikSharedDirty;

	@SerializedName("nativePrivateDirty")
	int nativePrivateDirty;

	@SerializedName("nativePss")
	int nativePss;

	@SerializedName("nativeSharedDirty")
	int nativeSharedDirty;

	@SerializedName("otherPrivateDirty")
	int otherPrivateDirty;

	@SerializedName("otherPss")
	int otherPss;

	@SerializedName("otherSharedDirty")
	int otherSharedDirty;

	public Memory()
	{
		// getMemoryInfo fills the passed object in place; Android reports these figures in
		// kilobytes, and they are copied unchanged.
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);

		this.dalvikPss = memoryInfo.dalvikPss;
		this.dalvikPrivateDirty = memoryInfo.dalvikPrivateDirty;
		this.dalvikSharedDirty = memoryInfo.dalvikSharedDirty;
		this.nativePss = memoryInfo.nativePss;
		this.nativePrivateDirty = memoryInfo.nativePrivateDirty;
		this.nativeSharedDirty = memoryInfo.nativeSharedDirty;
		this.otherPss = memoryInfo.otherPss;
		this.otherPrivateDirty = memoryInfo.otherPrivateDirty;
		this.otherSharedDirty = memoryInfo.otherSharedDirty;

	}
}
