// Stand-in for Capacitor's JSArray (com.capacitorjs:core is not served): a JSON array that can be
// read back as a list.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class JSArray extends JSONArray {

    public List<Object> toList() throws JSONException {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < length(); i++) items.add(get(i));
        return items;
    }
}
