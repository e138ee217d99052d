// Stand-in for Firebase Cloud Messaging's RemoteMessage, which is not served here: the data of
// one push, built by the host that delivers it.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
