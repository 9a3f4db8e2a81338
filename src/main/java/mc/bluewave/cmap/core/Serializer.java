/*
 * Declares JSON conversion for single objects and for lists whose element type is given as a
 * reflective Type.
 */
package mc.bluewave.cmap.core;

import java.lang.reflect.Type;
import java.util.ArrayList;

public interface Serializer<T> {
    T fromJson(String jr, Class<T> clazz);

    String toJson(T src);

    String toJsonList(ArrayList<T> src, Type type);

    ArrayList<T> fromJsonList(String json, Type type);
}
