package com.sytenix.npl.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;

/**
 * Dates typed on the pages or read off pictures, in the forms people write them.
 */
public class StringDateUtils {

    /**
     * The date of the field: "2020-01-02", "2020/01/02", "2020.01.02", "2020年01月02日" or "20200102", with or
     * without a time; null when the field is empty.
     */
    public static Datetime filterDatetime(DataRow row, String field) {
        String text = row.getString(field).trim();
        if (Utils.isEmpty(text))
            return null;
        String[] parts = text.split(" ", 2);
        String date = parts[0].replaceAll("[.年月]", "-").replace("日", "");
        return new Datetime(parts.length > 1 ? date + " " + parts[1] : date);
    }
}
