package com.sytenix.npl.entity;

/**
 * How a driver works for the corp; kept by ordinal, in the order of the driver list's tabs.
 */
public enum DriverTypeEnum {
    员工("green"), 挂靠("orange"), 托管("royalblue");

    private final String color;

    DriverTypeEnum(String color) {
        this.color = color;
    }

    /** A small badge with the type's first character, as an image source. */
    public String getImage() {
        return "data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 16 16'>"
                + "<circle cx='8' cy='8' r='8' fill='" + color + "'/><text x='8' y='12' font-size='11' fill='white' "
                + "text-anchor='middle'>" + name().charAt(0) + "</text></svg>";
    }
}
