/*
 * Lists where photos may be stored, using the platform's external storage state.
 */
package com.quadaren.driverone.util;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * The storages photos can be kept on: the primary external storage when it is mounted.
 */
public class StorageUtils {

	public static class StorageInfo {

		public final String path;
		public final boolean readonly;

		StorageInfo(String path, boolean readonly) {
			this.path = path;
			this.readonly = readonly;
		}
	}

	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		String state = Environment.getExternalStorageState();
		// A read-only mount is still listed, flagged so callers can avoid writing there.
		boolean readonly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		if (readonly || Environment.MEDIA_MOUNTED.equals(state)) {
			list.add(new StorageInfo(Environment.getExternalStorageDirectory().getPath(), readonly));
		}
		// Empty when the storage is not mounted, so callers must handle an empty list.
		return list;
	}
}
