/*
 * Implements Serializer with a single Gson instance shared by all instances of the class, created
 * lazily by the first constructor call.
 */
package mc.bluewave.cmap.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class GsonSerializer<T> implements Serializer<T> {

    private static Gson gson;

    public GsonSerializer() {
        if (gson == null) {
            // Transient and static fields are skipped in both directions, so such fields are not
            // persisted.
            gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC).create();
        }
    }

    @Override
    public T fromJson(String jr, Class<T> clazz) {
        return gson.fromJson(jr, clazz);
    }

    @Override
    public String toJson(T src) {
        return gson.toJson(src);
    }

    @Override
    public String toJsonList(ArrayList<T> src, Type type) {
        return gson.toJson(src, type);
    }

    @Override
    public ArrayList<T> fromJsonList(String json, Type type) {
        // The cast is unchecked; the element type comes only from the Type passed by the caller.
        return (ArrayList<T>) gson.fromJson(json, type);
    }
}
