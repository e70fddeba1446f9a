/*
 * Lists mounted removable storage volumes by calling the hidden mount service through reflection.
 * It gets the "mount" binder from ServiceManager, wraps it with IMountService.Stub.asInterface and
 * requests the volume list in the form the SDK level needs. It keeps the path of each volume that
 * is removable and in the mounted state. Any reflective failure makes the whole call return null,
 * so callers must tell null apart from an empty list.
 */
package com.ralderix.appuninstaller.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumes {
	public static List<File> getMountedExternalVolumes(Context context) {
		List<File> result = null;
		try {
			result = new ArrayList<File>();
			Method getServiceMethod = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class);
			if (!getServiceMethod.isAccessible())
				getServiceMethod.setAccessible(true);
			IBinder binder = (IBinder) getServiceMethod.invoke(null, new Object[] { "mount" });
			Method asInterfaceMethod = Class.forName("android.os.storage.IMountService$Stub").getDeclaredMethod("asInterface", IBinder.class);
			if (!asInterfaceMethod.isAccessible())
				asInterfaceMethod.setAccessible(true);
			Object mountService = asInterfaceMethod.invoke(null, binder);
			Object[] volumeList;
			// Above Lollipop MR1, getVolumeList takes this app's uid, its package name and a flags
			// value of 0; older versions take no arguments.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				String packageName = context.getPackageName();
				PackageManager pm = context.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
				int uid = packageInfo.applicationInfo.uid;
				Method getVolumeListMethod = mountService.getClass().getDeclaredMethod("getVolumeList", int.class, String.class, int.class);
				if (!getVolumeListMethod.isAccessible())
					getVolumeListMethod.setAccessible(true);
				volumeList = (Object[]) getVolumeListMethod.invoke(mountService, uid, packageName, 0);
			} else {
				Method getVolumeListMethod = mountService.getClass().getDeclaredMethod("getVolumeList");
				if (!getVolumeListMethod.isAccessible())
					getVolumeListMethod.setAccessible(true);
				volumeList = (Object[]) getVolumeListMethod.invoke(mountService, (Object[]) null);
			}

			for (Object volume : volumeList) {
				Class<?> storageVolumeClazz = volume.getClass();

				Method isRemovableMethod = storageVolumeClazz.getDeclaredMethod("isRemovable");
				if (!isRemovableMethod.isAccessible())
					isRemovableMethod.setAccessible(true);
				boolean isRemovable = (Boolean) isRemovableMethod.invoke(volume, (Object[]) null);
				// Volumes that are not removable, such as built-in storage, are skipped.
				if (!isRemovable)
					continue;

				Method getStateMethod = storageVolumeClazz.getDeclaredMethod("getState");
				if (!getStateMethod.isAccessible())
					getStateMethod.setAccessible(true);
				String state = (String) getStateMethod.invoke(volume, (Object[]) null);
				// Only volumes in the "mounted" state are kept; any other state is skipped.
				if (!state.equals("mounted"))
					continue;

				Method getPathMethod = storageVolumeClazz.getDeclaredMethod("getPath");
				if (!getPathMethod.isAccessible())
					getPathMethod.setAccessible(true);
				String path = (String) getPathMethod.invoke(volume, (Object[]) null);
				result.add(new File(path));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Volumes found before the failure are dropped, so null means the lookup failed, not
			// that no volumes were found.
			result = null;
		}
		return result;
	}
}
