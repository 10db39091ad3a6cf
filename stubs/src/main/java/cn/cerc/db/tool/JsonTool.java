// Stand-in for the summer framework's JSON helper: an object (a record in its own JSON form) as JSON text, for logs.
package cn.cerc.db.tool;

import com.google.gson.Gson;

public class JsonTool {
    private static final Gson gson = new Gson();

    public static String toJson(Object value) {
        if (value instanceof cn.cerc.db.core.DataRow row)
            return row.json();
        return gson.toJson(value);
    }
}
