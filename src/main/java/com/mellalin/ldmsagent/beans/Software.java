/*
 * Describes an installed application by package, display name, version string, version code and
 * size; the icon is marked transient so serialization that honours transient skips it.
 */
package com.mellalin.ldmsagent.beans;

import android.graphics.drawable.Drawable;

import com.mellalin.ldmsagent.utils.Utils;

/**
 * An installed application. The icon is transient and is not serialized.
 * 
 */
public class Software
{
	public String packageName, appName, version;
        public int versionCode;
        public long size=0;
        public transient Drawable icon;

        public Software()
        {
        }
	
	public Software(String pkgName, String name, String ver, int code, long s)
        {
            packageName = pkgName;
            appName = name;
            version = ver;
            versionCode = code;
            size = s;
	}
        
        // versionCode is not compared
        public boolean equals(Software obj)
        {
            // Takes a Software parameter, so it overloads rather than overrides Object.equals;
            // calls typed as Object, such as List.contains, use identity instead.
            if(Utils.compareStrings(packageName,obj.packageName)!=0) return false;
            if(Utils.compareStrings(appName,obj.appName)!=0) return false;
            if(Utils.compareStrings(version,obj.version)!=0) return false;
           return (size==obj.size);
        } 
}
