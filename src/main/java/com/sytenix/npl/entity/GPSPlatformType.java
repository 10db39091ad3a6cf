package com.sytenix.npl.entity;

/**
 * The GPS platform a vehicle reports to. A vehicle keeps the platform's name; pages pick it by ordinal.
 */
public enum GPSPlatformType {
    国家货运平台, 省级监管平台, 企业自建平台, 其他;

    /** The ordinal of the platform of this name; 其他 for a name that is none of them. */
    public static int getType(String name) {
        for (GPSPlatformType item : values()) {
            if (item.name().equals(name))
                return item.ordinal();
        }
        return 其他.ordinal();
    }
}
