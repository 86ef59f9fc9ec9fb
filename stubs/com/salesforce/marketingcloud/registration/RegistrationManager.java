// Stand-in for the Salesforce Marketing Cloud SDK (a push and inbox service that can't be had here).
package com.salesforce.marketingcloud.registration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RegistrationManager {
    private String contactKey;
    private final Map<String, String> attributes = new HashMap<>();

    public Editor edit() {
        return new Editor();
    }

    public String getContactKey() {
        return contactKey;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("contactKey", contactKey).put("attributes", new JSONObject(attributes));
    }

    public class Editor {
        private String key = contactKey;
        private final Map<String, String> values = new HashMap<>();

        public Editor setContactKey(String value) {
            key = value;
            return this;
        }

        public Editor setAttribute(String name, String value) {
            values.put(name, value);
            return this;
        }

        public boolean commit() {
            contactKey = key;
            attributes.putAll(values);
            return true;
        }
    }
}
