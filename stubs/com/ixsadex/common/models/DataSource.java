// Stand-in for the platform's model: a datasource file, {"id": ..., "properties": {...}}.
package com.ixsadex.common.models;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DataSource {

  private final String id;
  private final Map<String, Object> properties;
  private final Path folder;

  public DataSource(final Path file) throws IOException {
    final JsonObject json = Json.parse(Files.readString(file)).asObject();
    this.id = json.getString("id", null);
    this.properties = toMap(json.get("properties").asObject());
    this.folder = file.toAbsolutePath().getParent();
  }

  // numbers as Integer, arrays as String[], objects as maps
  private static Map<String, Object> toMap(final JsonObject json) {
    final Map<String, Object> map = new HashMap<>();
    for (final JsonObject.Member member : json) {
      final JsonValue value = member.getValue();
      map.put(member.getName(), value.isNumber() ? (Object) value.asInt() : value.isBoolean() ? value.asBoolean()
          : value.isString() ? value.asString() : value.isObject() ? toMap(value.asObject()) : value.isArray()
          ? value.asArray().values().stream().map(JsonValue::asString).toArray(String[]::new) : null);
    }
    return map;
  }

  public String getId() {
    return this.id;
  }

  public Map<String, Object> getProperties() {
    return this.properties;
  }

  public Path getFolder() {
    return this.folder;
  }

  // a property, or one of that name inside an object property
  public boolean getBoolean(final String name, final boolean defaultValue) {
    Object value = this.properties.get(name);
    for (final Object property : this.properties.values()) {
      if (value == null && property instanceof Map) {
        value = ((Map<?, ?>) property).get(name);
      }
    }
    return value == null ? defaultValue : (Boolean) value;
  }
}
