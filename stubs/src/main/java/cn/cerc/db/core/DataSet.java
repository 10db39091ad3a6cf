// Stand-in for the summer framework's data set: a head row, records with a cursor, a state and a message, and one JSON form.
package cn.cerc.db.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class DataSet implements Serializable, Iterable<DataRow> {
    private static final long serialVersionUID = 1L;
    public static final int OK = 1;
    public static final int ERROR = 0;

    private final FieldDefs fields = new FieldDefs();
    private final DataRow head = new DataRow(this, new FieldDefs());
    private final List<DataRow> records = new ArrayList<>();
    private int recNo = 0;
    private int fetchNo = -1;
    private int state = ERROR;
    private String message = "";
    private boolean storage = true;

    public DataRow head() {
        return head;
    }

    public FieldDefs fields() {
        return fields;
    }

    public List<DataRow> records() {
        return records;
    }

    public int size() {
        return records.size();
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    public int recNo() {
        return recNo;
    }

    public DataSet setRecNo(int recNo) {
        this.recNo = recNo;
        return this;
    }

    public DataRow current() {
        return recNo > 0 && recNo <= records.size() ? records.get(recNo - 1) : null;
    }

    private DataRow currentElseThrow() {
        DataRow row = current();
        if (row == null)
            throw new IllegalStateException("the data set has no current record");
        return row;
    }

    public DataSet append() {
        records.add(new DataRow(this, fields));
        recNo = records.size();
        return this;
    }

    /** Appends a record and returns it. */
    public DataRow createDataRow() {
        return append().current();
    }

    /** Writes the current record; a data set that keeps its records elsewhere overrides this. */
    public void post() {
    }

    public DataSet edit() {
        return this;
    }

    public void delete() {
        if (current() == null)
            return;
        records.remove(recNo - 1);
        // the next fetch comes to the record that took the deleted one's place
        if (fetchNo >= recNo - 1)
            fetchNo--;
        if (recNo > records.size())
            recNo = records.size();
    }

    public boolean first() {
        recNo = records.isEmpty() ? 0 : 1;
        fetchNo = -1;
        return !records.isEmpty();
    }

    public boolean last() {
        recNo = records.size();
        return !records.isEmpty();
    }

    public boolean next() {
        if (recNo <= records.size())
            recNo++;
        return recNo <= records.size();
    }

    /** Walks the records from the first, one per call: {@code while (ds.fetch())}; past the last, it stays there. */
    public boolean fetch() {
        if (fetchNo + 1 >= records.size()) {
            fetchNo = records.size();
            recNo = records.size();
            return false;
        }
        fetchNo++;
        recNo = fetchNo + 1;
        return true;
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public DataSet clear() {
        records.clear();
        fields.clear();
        head.clear();
        recNo = 0;
        fetchNo = -1;
        return this;
    }

    // ---- the current record ----

    public DataSet setValue(String field, Object value) {
        currentElseThrow().setValue(field, value);
        return this;
    }

    public Object getValue(String field) {
        return currentElseThrow().getValue(field);
    }

    public String getString(String field) {
        return currentElseThrow().getString(field);
    }

    public int getInt(String field) {
        return currentElseThrow().getInt(field);
    }

    public long getLong(String field) {
        return currentElseThrow().getLong(field);
    }

    public double getDouble(String field) {
        return currentElseThrow().getDouble(field);
    }

    public boolean getBoolean(String field) {
        return currentElseThrow().getBoolean(field);
    }

    public Datetime getDatetime(String field) {
        return currentElseThrow().getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return currentElseThrow().getFastDate(field);
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return currentElseThrow().getEnum(field, clazz);
    }

    public boolean hasValue(String field) {
        return current() != null && current().hasValue(field);
    }

    public boolean isNull(String field) {
        return currentElseThrow().isNull(field);
    }

    public <T> T asEntity(Class<T> clazz) {
        return currentElseThrow().asEntity(clazz);
    }

    public DataSet copyRecord(DataRow source) {
        currentElseThrow().copyValues(source);
        return this;
    }

    public DataSet copyRecord(DataRow source, String... fields) {
        currentElseThrow().copyValues(source, fields);
        return this;
    }

    public DataSet copyRecord(DataRow source, FieldDefs defs) {
        return copyRecord(source, defs.names().toArray(new String[0]));
    }

    public DataSet appendDataSet(DataSet source) {
        for (DataRow row : source.records) {
            append();
            current().copyValues(row);
        }
        return this;
    }

    /** Moves to the first record whose fields (joined by ';') equal the values; true when found. */
    public boolean locate(String fieldCodes, Object... values) {
        String[] codes = fieldCodes.split(";");
        for (int i = 0; i < records.size(); i++) {
            DataRow row = records.get(i);
            boolean match = true;
            for (int j = 0; j < codes.length && match; j++) {
                Object want = DataRow.normalize(values[j]);
                match = Objects.equals(DataRow.asString(want), row.getString(codes[j]));
            }
            if (match) {
                recNo = i + 1;
                return true;
            }
        }
        return false;
    }

    public DataRow lookup(String fieldCodes, Object... values) {
        int old = recNo;
        DataRow row = locate(fieldCodes, values) ? current() : null;
        recNo = old;
        return row;
    }

    /** Sorts by fields, each "field", "field asc" or "field desc"; numbers compare as numbers. */
    public DataSet setSort(String... sorts) {
        Comparator<DataRow> comparator = null;
        for (String sort : sorts) {
            String[] parts = sort.trim().split("\\s+");
            String field = parts[0];
            Comparator<DataRow> c = (a, b) -> compareValues(a.getValue(field), b.getValue(field));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]))
                c = c.reversed();
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        return comparator == null ? this : setSort(comparator);
    }

    public DataSet setSort(Comparator<DataRow> comparator) {
        records.sort(comparator);
        first();
        return this;
    }

    private static int compareValues(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y)
            return Double.compare(x.doubleValue(), y.doubleValue());
        return DataRow.asString(a).compareTo(DataRow.asString(b));
    }

    public LinkedHashMap<String, String> toMap(String keyField, String valueField) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (DataRow row : records)
            result.put(row.getString(keyField), row.getString(valueField));
        return result;
    }

    public <T> List<T> toList(Class<T> clazz) {
        List<T> result = new ArrayList<>();
        for (DataRow row : records)
            result.add(row.asEntity(clazz));
        return result;
    }

    // ---- state and message ----

    public int state() {
        return state;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public DataSet setOk() {
        return setState(OK);
    }

    public DataSet setError() {
        return setState(ERROR);
    }

    public boolean isOk() {
        return state > 0;
    }

    public boolean isFail() {
        return state <= 0;
    }

    /** Whether the data set holds a failure; if so, its message is handed to onFail. */
    /** This data set when it is ok, else the failure with its message. */
    public DataSet elseThrow() {
        if (isFail())
            throw new cn.cerc.mis.client.ServiceExecuteException(message());
        return this;
    }

    public boolean isFail(Consumer<String> onFail) {
        if (isFail())
            onFail.accept(message);
        return isFail();
    }

    public String message() {
        return message;
    }

    public DataSet setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    public boolean storage() {
        return storage;
    }

    /** Marks the data set as not written back to any table. */
    public DataSet disableStorage() {
        this.storage = false;
        return this;
    }

    // ---- JSON: {"state":1,"message":"","head":{...},"body":[{...},...]} ----

    public String json() {
        JsonObject obj = new JsonObject();
        obj.addProperty("state", state);
        obj.addProperty("message", message);
        obj.add("head", head.toJsonObject());
        JsonArray body = new JsonArray();
        for (DataRow row : records)
            body.add(row.toJsonObject());
        obj.add("body", body);
        return obj.toString();
    }

    public String toJson() {
        return json();
    }

    public DataSet setJson(String json) {
        clear();
        if (Utils.isEmpty(json))
            return this;
        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
        if (obj.has("state") && !obj.get("state").isJsonNull())
            state = obj.get("state").getAsInt();
        if (obj.has("message") && !obj.get("message").isJsonNull())
            message = obj.get("message").getAsString();
        if (obj.has("head") && obj.get("head").isJsonObject())
            head.readJson(obj.getAsJsonObject("head"));
        if (obj.has("body") && obj.get("body").isJsonArray()) {
            for (JsonElement item : obj.getAsJsonArray("body")) {
                append();
                current().readJson(item.getAsJsonObject());
            }
        }
        first();
        return this;
    }

    /** Walks the records; each one handed out becomes the current record. */
    @Override
    public Iterator<DataRow> iterator() {
        return new Iterator<>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < records.size();
            }

            @Override
            public DataRow next() {
                if (!hasNext())
                    throw new java.util.NoSuchElementException();
                recNo = ++index;
                return records.get(index - 1);
            }
        };
    }

    @Override
    public String toString() {
        return json();
    }
}
