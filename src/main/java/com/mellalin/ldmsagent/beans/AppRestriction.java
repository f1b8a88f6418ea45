/*
 * Holds restriction flags for one package and a permission blacklist that starts empty rather than
 * null.
 */
package com.mellalin.ldmsagent.beans;

import java.util.LinkedList;
import java.util.List;

/**
 * Restrictions applied to a single application package.
 */
public class AppRestriction {
    public String packageName;
    public boolean widgetInstall;
    public boolean appInstall;
    public boolean notification;
    public boolean forceStop;
    public List<String> permissionBlackList = new LinkedList<>();
}
