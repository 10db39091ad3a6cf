// Stand-in for the summer framework's JSON tool: objects to JSON text and back, by their fields (Gson).
package cn.cerc.db.tool;

import com.google.gson.Gson;

import cn.cerc.db.core.DataRow;

public class JsonTool {
    private static final Gson gson = new Gson();

    public static String toJson(Object value) {
        // a row has its own JSON form (its fields point back at its data set)
        return value instanceof DataRow row ? row.json() : gson.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
