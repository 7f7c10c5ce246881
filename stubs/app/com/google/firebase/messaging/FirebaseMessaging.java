// Stand-in: Firebase Cloud Messaging.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    static final FirebaseMessaging instance = new FirebaseMessaging();
    // The registration token of this install, made when the app first asks for it
    final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        // Completes at once; the real call contacts Firebase.
        return Tasks.forResult(token);
    }
}
