package com.ralderix.appuninstaller.data;

/**
 * A component read from a package's manifest: name is the class name without its package.
 */
public class ComponentInfo {
    public String packageName;
    public String className;
    public String name;
    public boolean running;
    public boolean disabled;
}
