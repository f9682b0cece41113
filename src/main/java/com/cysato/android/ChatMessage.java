/*
 * Holds one chat message as public fields, with string constants for message types, subtypes and
 * delivery contexts, and QUEUED/NOT_QUEUED as the two values the queued flag takes. Extra
 * key/value data lives in a JSON attributes object, which setAttribute creates on demand if it is
 * null.
 */
package com.cysato.android;

import org.json.JSONObject;

public class ChatMessage {
    public static final String TYPE_QUEUE = "queue";
    public static final String TYPE_MESSAGE = "msg";
    public static final String SUBTYPE_IMAGE = "image";
    public static final String SUBTYPE_TEXT = "text";
    public static final String SUBTYPE_AUDIO = "audio";
    public static final String SUBTYPE_URL = "url";
    public static final String CONTEXT_DELIVERED = "delivered";
    public static final String CONTEXT_PENDING = "pending";

    public static final Integer QUEUED = Integer.valueOf(1);
    public static final Integer NOT_QUEUED = Integer.valueOf(0);

    public Long id = null;
    public String remoteId;
    public Long created;
    public Long displayed;
    public Long updated;
    public String to;
    public String from;
    public String sender;
    public String type;
    public String subtype;
    public String body;
    public JSONObject attributes;
    public String context;
    public Integer queued;

    public ChatMessage() {
      attributes = new JSONObject();
    }

    /**
     * Keeps the given object itself as attributes rather than a copy, so later setAttribute calls
     * write into it; a null argument is allowed because setAttribute replaces a null attributes
     * with a new object.
     */
    ChatMessage(JSONObject defaults) {
      attributes = defaults;
    }

    public void setAttribute(String key, String value) {
        if(key == null) {
          throw new NullPointerException("message attribute name can not be null");
        }

        if(value == null) {
          throw new NullPointerException("message attribute value can not be null");
        }

        if(attributes == null) {
          attributes = new JSONObject();
        }
        // Any exception from put is swallowed, so the call returns normally either way.
        try {
          attributes.put(key, value);
        } catch (Exception e) {}
    }

    public void setAttribute(String key, long value) {
        if(key == null) {
          throw new NullPointerException("message attribute name can not be null");
        }

        if(attributes == null) {
          attributes = new JSONObject();
        }
        try {
          attributes.put(key, value);
        } catch (Exception e) {}
    }

}
