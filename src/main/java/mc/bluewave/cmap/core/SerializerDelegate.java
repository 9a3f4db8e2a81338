/*
 * Implements Serializer by forwarding every call to a GsonSerializer created in the constructor,
 * so callers depend on the interface rather than on Gson.
 */
package mc.bluewave.cmap.core;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SerializerDelegate<T> implements Serializer<T> {

    private final Serializer<T> serializer;

    public SerializerDelegate() {
        // Each delegate gets its own wrapper, but the underlying Gson instance is shared.
        this.serializer = new GsonSerializer<>();
    }

    @Override
    public T fromJson(String jr, Class<T> clazz) {
        return serializer.fromJson(jr, clazz);
    }

    @Override
    public String toJson(T src) {
        return serializer.toJson(src);
    }

    @Override
    public String toJsonList(ArrayList<T> src, Type type) {
        return serializer.toJsonList(src, type);
    }

    @Override
    public ArrayList<T> fromJsonList(String json, Type type) {
        return (ArrayList<T>) serializer.fromJsonList(json, type);
    }
}
