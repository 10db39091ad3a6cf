// Stand-in for the summer framework's batch cache: entities found by key (see EntityOne.open), each read once.
package cn.cerc.mis.ado;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import cn.cerc.db.core.IHandle;

public class BatchCache<T extends CustomEntity> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final Map<String, Optional<T>> items = new HashMap<>();

    BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    public Optional<T> get(String... keys) {
        return items.computeIfAbsent(String.join("\u0001", keys),
                k -> Optional.ofNullable(EntityOne.open(handle, clazz, keys).get()));
    }

    /** The getter's value of the entity of these keys; the last key itself when there is no such entity. */
    public String getOrDefault(Function<T, String> getter, String... keys) {
        return get(keys).map(getter).orElse(keys[keys.length - 1]);
    }
}
