/*
 * Stand-in for the kit core's event builder (outside code that can't be had): an event's type, its
 * time and its attributes.
 */
package app.admin.can.core.services.session;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventBuilder {
  private final Map<String, Object> attributes = new LinkedHashMap<>();

  public EventBuilder(String type) {
    attributes.put("type", type);
    attributes.put("timestamp", System.currentTimeMillis());
  }

  public EventBuilder put(String key, Object value) {
    attributes.put(key, value);
    return this;
  }

  public Map<String, Object> build() {
    return attributes;
  }
}
