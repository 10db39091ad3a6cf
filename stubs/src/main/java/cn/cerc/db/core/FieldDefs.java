// Stand-in for the summer framework's ordered list of fields held by a DataRow or DataSet.
package cn.cerc.db.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldDefs implements Iterable<FieldMeta>, Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, FieldMeta> items = new LinkedHashMap<>();

    public FieldMeta add(String code) {
        return items.computeIfAbsent(code, FieldMeta::new);
    }

    public boolean exists(String code) {
        return items.containsKey(code);
    }

    public FieldMeta get(String code) {
        return items.get(code);
    }

    public List<String> names() {
        return new ArrayList<>(items.keySet());
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<FieldMeta> iterator() {
        return items.values().iterator();
    }
}
