/*
 * Holds one list row's data, copied from a PackageInfo when the row is built, plus values that
 * screens fill in later: size, modification date, icon, installed version, running state and
 * selection. The File is built from applicationInfo.sourceDir, so a parsed archive must have its
 * sourceDir set before construction.
 */
package com.ralderix.appuninstaller.data;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of a list: an installed app (type 0 user, 1 system) or an APK file (type 2). The file
 * is the app's sourceDir, so installed apps and APK files are handled alike.
 */
public class ApkInfo {
    /**
     * Kept by reference; showAppDetails uses it for loading the icon and measuring the size.
     */
    private ApplicationInfo applicationInfo;
    private String appName;
    private String packageName;
    private String versionName;
    private int versionCode;
    /**
     * Stays 0 until setInstalledVersionCode is called.
     */
    private int installedVersionCode;
    private int runningState;
    private int type;
    private File file;
    /**
     * In MB; 0 means not measured yet, and showAppDetails then measures and stores it.
     */
    private double size;
    private Date lastModified;
    private Drawable icon;
    /**
     * Check box state of the row, changed by the list screens' select actions.
     */
    private boolean selected;

    public ApkInfo(PackageInfo info, PackageManager packageManager, int type) {
        this.applicationInfo = info.applicationInfo;
        // The label is loaded once here instead of on each bind of the row.
        this.appName = applicationInfo.loadLabel(packageManager).toString();
        this.packageName = info.packageName;
        this.versionName = info.versionName;
        this.versionCode = info.versionCode;
        // A null sourceDir makes new File throw a NullPointerException, so the info must carry a
        // path.
        this.file = new File(applicationInfo.sourceDir);
        this.type = type;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getInstalledVersionCode() {
        return installedVersionCode;
    }

    public void setInstalledVersionCode(int installedVersionCode) {
        this.installedVersionCode = installedVersionCode;
    }

    public int getRunningState() {
        return runningState;
    }

    public void setRunningState(int runningState) {
        this.runningState = runningState;
    }

    public int getType() {
        return type;
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return file.getPath();
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    // Size in MB with two decimals, e.g. "1.25"
    public String getSizeText() {
        // Locale.US keeps the decimal point in every locale; for example 1.249 becomes "1.25".
        return String.format(Locale.US, "%.2f", size);
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getLastModifiedText(String format) {
        // lastModified must be set before this call, as showAppDetails does; a new formatter is
        // built on each call from the stored pattern.
        return new SimpleDateFormat(format, Locale.getDefault()).format(lastModified);
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
