/*
 * Reads another package's compiled manifest to list its services, receivers or activities, and
 * asks the activity and package managers about running services and enabled states.
 * getPackageComponents opens the target APK's AndroidManifest.xml through reflection on
 * AssetManager. The running-service helpers build on getRunningServices, and isServiceRunning
 * scans the list it returns. Failures go to CrashReporter.logException and yield an empty or
 * partial list instead of an exception.
 */
package com.ralderix.appuninstaller.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import com.ralderix.appuninstaller.data.ComponentInfo;
import com.crash.report.CrashReporter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComponentUtil {
	/**
	 * typeComponent picks the tag: 0 for service, 1 for receiver, 2 for activity. Any other value
	 * matches nothing and gives an empty list, which holds ComponentInfo objects.
	 */
	public static List getPackageComponents(final Context context, String packageName, int typeComponent) {
		final List componentInfos = new ArrayList();
		XmlResourceParser resourceParser = null;
		try {
			Context pkgContext = context.createPackageContext(packageName, 0);
			AssetManager am = pkgContext.getAssets();
			// addAssetPath is not public, so reflection reaches it; the cookie it returns makes
			// openXmlResourceParser read the target APK's manifest instead of this app's.
			Method addAssetPathMethod = AssetManager.class.getMethod("addAssetPath", String.class);
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
			Integer cookie = (Integer) addAssetPathMethod.invoke(am, applicationInfo.sourceDir);
			resourceParser = am.openXmlResourceParser(cookie, "AndroidManifest.xml");
			int eventType = -1;
			while (((eventType = resourceParser.next()) != XmlResourceParser.END_DOCUMENT)) {

				if (!(eventType == XmlResourceParser.START_TAG &&
								((typeComponent == 0 && resourceParser.getName().equals("service")) || typeComponent == 1 && resourceParser.getName().equals("receiver") || typeComponent == 2 && resourceParser.getName().equals("activity")))
						)
					continue;
				String componentName = resourceParser.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
				// A matching tag without android:name ends the whole scan, so components declared
				// after it are not returned.
				if (componentName == null)
					break;
				ComponentInfo componentInfo = new ComponentInfo();
				// Names resolve as in a manifest: for package com.a, ".Svc" and "Svc" both become
				// com.a.Svc, while a dotted name such as org.b.Svc is kept as written.
				if (componentName.contains("."))
					if (componentName.startsWith("."))
						componentInfo.className = (packageName + componentName);
					else
						componentInfo.className = componentName;
				else
					componentInfo.className = (packageName + "." + componentName);
				componentInfo.packageName = packageName;
				// Keeps only the simple name, e.g. Svc from com.a.Svc; with no dot past index 0,
				// name stays unset.
				int classNameIndex = componentInfo.className.lastIndexOf(".");
				if (classNameIndex > 0)
					componentInfo.name = componentInfo.className.substring(classNameIndex + 1, componentInfo.className.length());
				componentInfos.add(componentInfo);
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
			e.printStackTrace();
		} finally {
			if (resourceParser != null)
				resourceParser.close();
		}
		return componentInfos;
	}

	public static List<ActivityManager.RunningServiceInfo> getRunningServices(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE requests every running service without a cap.
		return am.getRunningServices(Integer.MAX_VALUE);
	}

	public static boolean isComponentEnabled(Context context, String packageName, String componentClassName) {
		ComponentName component = new ComponentName(packageName, componentClassName);
		PackageManager manager = context.getPackageManager();
		int state = manager.getComponentEnabledSetting(component);
		// A component with no explicit setting (DEFAULT) counts as enabled; every other state
		// returns false.
		return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
				|| state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	public static boolean isServiceRunning(String packageName, String serviceClassName, List<ActivityManager.RunningServiceInfo> services) {
		boolean result = false;
		// A match needs both package and class name and stops at the first hit; an empty list
		// gives false.
		for (ActivityManager.RunningServiceInfo service : services) {
			if (service.service.getPackageName().equals(packageName)) {
				if (service.service.getClassName().equals(serviceClassName)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public static ArrayList<String> getRunningServicePackages(final Context context) {
		ArrayList<String> packages = new ArrayList<String>();
		try {
			List<ActivityManager.RunningServiceInfo> services = ComponentUtil.getRunningServices(context);
			String packageName;
			for (ActivityManager.RunningServiceInfo service : services) {
				packageName = service.service.getPackageName();
				// contains keeps each package once, and the sort then puts them in alphabetical
				// order. On failure, the packages gathered so far are returned.
				if (packageName != null && !packages.contains(packageName))
					packages.add(packageName);
			}
			Collections.sort(packages);
		} catch (Exception e) {
			CrashReporter.logException(e);
			e.printStackTrace();
		}
		return packages;
	}
}
