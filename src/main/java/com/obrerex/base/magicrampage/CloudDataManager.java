/*
 * Stores each save slot's data, status and local file data as strings in the engine's shared-data
 * table. Each key is a fixed prefix with the slot number appended. Subclasses supply the slot
 * count and the actual loading and writing of slots. The slot accessors here check the index
 * against getNumSlots() first and return "" or false when it is too high.
 */
package com.obrerex.base.magicrampage;

import net.asantee.gs2d.GS2DJNI;

public abstract class CloudDataManager {
	
	public static String SD_SLOT_DATA = "com.obrerex.magicrampage.login.slot";
	public static String SD_SLOT_STATUS = "com.obrerex.magicrampage.login.slotStatus";
	public static String SD_CLOUD_DATA_UPDATED = "com.obrerex.magicrampage.login.cloudDataUpdated";
	public static String SD_SLOT_LOCAL_FILE_DATA = "com.obrerex.magicrampage.local.slot";
	
	public void setSlotStatus(int slot, String status) {
		// The key is the status prefix followed by the decimal slot number; for example, slot 2
		// gives SD_SLOT_STATUS + "2".
		GS2DJNI.setSharedData(SD_SLOT_STATUS + Integer.toString(slot), status);
	}
	
	public void pushCloudDataUpdateNotification() {
		GS2DJNI.setSharedData(SD_CLOUD_DATA_UPDATED, "true");
	}
	
	public abstract void writeSharedDataToSlot(int slot);
	public abstract void writeSharedGlobalDataToSlot();
	public abstract void loadSlots();	
	public abstract int getNumSlots();
	
	/**
	 * Both key builders reuse this builder, and setLength(0) clears the previous key before each
	 * new one is built.
	 */
	private static StringBuilder builder = new StringBuilder();
	
	public static String getSlotSharedDataKey(int slot) {
		builder.setLength(0);
		builder.append(SD_SLOT_DATA).append(slot);
		return builder.toString();
	}
	
	public static String getSlotLocalFileDataKey(int slot) {
		builder.setLength(0);
		builder.append(SD_SLOT_LOCAL_FILE_DATA).append(slot);
		return builder.toString();
	}
	
	public String getSlotLocalFileData(int slot) {
		String result = "";
		// A slot at or above getNumSlots() returns "" without asking the engine.
		if (slot < getNumSlots()) {
			result = GS2DJNI.getSharedData(CloudDataManager.getSlotLocalFileDataKey(slot));
		}
		return result;
	}
	
	/**
	 * Returns whether the write happened; an out-of-range slot writes nothing and returns false.
	 */
	public boolean setSharedData(int slot, String v) {
		if (slot < getNumSlots()) {
			GS2DJNI.setSharedData(getSlotSharedDataKey(slot), v);
			return true;
		}
		return false;
	}
	
	public String getSharedData(int slot) {
		if (slot < getNumSlots()) {
			return GS2DJNI.getSharedData(getSlotSharedDataKey(slot));
		}
		return "";
	}
}
