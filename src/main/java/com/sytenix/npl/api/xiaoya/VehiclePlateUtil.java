package com.sytenix.npl.api.xiaoya;

/**
 * Checks of Chinese number plates: a province abbreviation, the letter of the issuing office, then the
 * serial. An ordinary plate has 7 characters (a trailer ends in 挂); a new-energy plate has 8, its serial
 * marked by an energy letter (D, F, ...) in front of 5 characters for a small car or after 5 digits for
 * a large one. The letters I and O are not used.
 */
public class VehiclePlateUtil {
    private static final String PROVINCES = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼";
    private static final String LETTER = "[A-HJ-NP-Z]";
    private static final String SERIAL = "[A-HJ-NP-Z0-9]";
    private static final String PLATE = "[" + PROVINCES + "]" + LETTER + "(" + SERIAL + "{4}[A-HJ-NP-Z0-9挂学警]"
            + "|[A-HJK]" + SERIAL + "\\d{4}|\\d{5}[A-HJK])";

    /** The plate starts with a province abbreviation. */
    public static boolean isMacthArea1(String carNum) {
        return carNum != null && !carNum.isEmpty() && PROVINCES.indexOf(carNum.charAt(0)) >= 0;
    }

    /** The whole plate has the form of an ordinary or new-energy plate. */
    public static boolean verify(String carNum) {
        return carNum != null && carNum.matches(PLATE);
    }
}
