// Stand-in for the platform's JSON serialization, handed on to Gson; whole numbers read as long.
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

public final class SerializationUtils {

    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
