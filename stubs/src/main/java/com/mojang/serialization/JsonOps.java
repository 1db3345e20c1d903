// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.JsonOps (Gson-backed, minimal).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createInt(int value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> map) {
        JsonObject o = new JsonObject();
        map.forEach((k, v) -> o.add(k.getAsString(), v));
        return o;
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive p && p.isString() ? DataResult.success(p.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // A boolean is refused here, while DataFixerUpper's JsonOps reads true as 1 and false as
        // 0.
        return input instanceof JsonPrimitive p && p.isNumber() ? DataResult.success(p.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<JsonElement> get(JsonElement input, String key) {
        JsonElement e = input instanceof JsonObject o ? o.get(key) : null;
        return e != null ? DataResult.success(e) : DataResult.error(() -> "No key " + key + " in " + input);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
