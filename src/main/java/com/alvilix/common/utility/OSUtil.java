/*
 * Identifies whether the device runs a MIUI, EMUI or Flyme system build by looking for
 * vendor-specific system properties. getSystem picks the source by API level. Above Android 7.1 it
 * reads each property live through getSystemProperty, which calls SystemProperties.get by
 * reflection. On older releases it parses the build.prop file under the system root directory
 * instead. Checks run in a fixed order, MIUI, then EMUI, then Flyme, so the first family with any
 * matching property wins. No match or a failed read yields SYS_UNKNOWN.
 */
package com.alvilix.common.utility;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

public class OSUtil {

    public static final int SYS_UNKNOWN = 0x00;
    public static final int SYS_EMUI = 0x01;
    public static final int SYS_MIUI = 0x02;
    public static final int SYS_FLYME = 0x03;
    public static final String MIUI_VERSION_CODE_PROP = "ro.miui.ui.version.code";
    public static final String MIUI_VERSION_NAME_PROP = "ro.miui.ui.version.name";
    public static final String MIUI_STORAGE_PROP = "ro.miui.internal.storage";
    public static final String EMUI_API_LEVEL_PROP = "ro.build.hw_emui_api_level";
    public static final String EMUI_VERSION_PROP = "ro.build.version.emui";
    public static final String HW_SYSTEM_VERSION_PROP = "ro.confg.hw_systemversion";
    public static final String DISPLAY_ID_PROP = "ro.build.display.id";
    public static final String FLYME_ICON_PROP = "persist.sys.use.flyme.icon";
    public static final String MEIZU_SETUPWIZARD_PROP = "ro.meizu.setupwizard.flyme";
    public static final String FLYME_PUBLISHED_PROP = "ro.flyme.published";

    /**
     * Returns the property's value, or defaultValue when reflection fails. SystemProperties is not
     * public API, so it is found with Class.forName and its static get is invoked with the class
     * object as receiver.
     */
    public static String getSystemProperty(String propName, String defaultValue){
        String property = defaultValue;
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", new Class[]{String.class, String.class});
            property = (String) method.invoke(spClz,new Object[]{propName,defaultValue});
        }catch(Exception e){
            // reflection failed: fall back to the default value
            return defaultValue;
        }
        return property;
    }

    public static int getSystem(){
        // Android 8.0 and later take the live-property path. Here Flyme is recognised only by the
        // lowercased display id containing "flyme"; for example, "Flyme 8.0" qualifies.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1){
            // With an empty-string default, empty means absent, so any one non-empty property is
            // enough to match a family.
            if(!TextUtils.isEmpty(getSystemProperty(MIUI_VERSION_CODE_PROP,"")) ||
                    !TextUtils.isEmpty(getSystemProperty(MIUI_VERSION_NAME_PROP,"")) ||
                    !TextUtils.isEmpty(getSystemProperty(MIUI_STORAGE_PROP,""))){
                return SYS_MIUI;
            }else if(!TextUtils.isEmpty(getSystemProperty(EMUI_API_LEVEL_PROP,"")) ||
                    !TextUtils.isEmpty(getSystemProperty(EMUI_VERSION_PROP,"")) ||
                    !TextUtils.isEmpty(getSystemProperty(HW_SYSTEM_VERSION_PROP,""))){
                return SYS_EMUI;
            }else if(!getSystemProperty(DISPLAY_ID_PROP,"").toLowerCase().equals("")){
                String displayId = getSystemProperty(DISPLAY_ID_PROP,"").toLowerCase();
                if(displayId.contains("flyme")){
                    return SYS_FLYME;
                }
            }
        }else {
            try {
                Properties pros = new Properties();
                // Try-with-resources closes the stream even if load throws; an unreadable file
                // ends in the IOException branch.
                try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
                    pros.load(in);
                }
                // Here presence alone counts, so a key listed in build.prop with an empty value
                // still matches.
                boolean isMiui = (null != pros.getProperty(MIUI_VERSION_CODE_PROP, null)) ||
                        (null != pros.getProperty(MIUI_VERSION_NAME_PROP, null)) ||
                        (null != pros.getProperty(MIUI_STORAGE_PROP, null));
                if (isMiui) {
                    return SYS_MIUI;
                } else {
                    boolean isEmui = (null != pros.getProperty(EMUI_API_LEVEL_PROP, null)) ||
                            (null != pros.getProperty(EMUI_VERSION_PROP, null)) ||
                            (null != pros.getProperty(HW_SYSTEM_VERSION_PROP, null));

                    if (isEmui) {
                        return SYS_EMUI;
                    } else {
                        // On this path Flyme is detected by dedicated Flyme and Meizu keys rather
                        // than by the display id.
                        boolean isFlyme = (null != pros.getProperty(FLYME_ICON_PROP, null)) ||
                                (null != pros.getProperty(MEIZU_SETUPWIZARD_PROP, null)) ||
                                (null != pros.getProperty(FLYME_PUBLISHED_PROP, null));
                        if (isFlyme) {
                            return SYS_FLYME;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return SYS_UNKNOWN;
            } catch (final Throwable e) {
                return SYS_UNKNOWN;
            }
            return SYS_UNKNOWN;
        }
        return SYS_UNKNOWN;
    }
}
