/*
 * Stand-in for the kit core's event transformer (outside code that can't be had): an event as the
 * bytes of one JSON object.
 */
package app.admin.can.core.services.common;

import java.nio.charset.Charset;

import org.json.JSONObject;

import app.admin.can.core.services.session.EventBuilder;

public class Transformer {

  public byte[] toBytes(EventBuilder event) {
    return new JSONObject(event.build()).toString().getBytes(Charset.forName("UTF-8"));
  }
}
