// Stand-in for Firebase Messaging (no push service runs here): the token is made on the device
// once per process and handed over through a served Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
