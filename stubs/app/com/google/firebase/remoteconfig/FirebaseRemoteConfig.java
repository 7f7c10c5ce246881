// Stand-in: Firebase Remote Config.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    // The console: what a run or a test publishes there reaches the app once fetched and activated
    public static final Map<String, String> published = new HashMap<>();
    final Map<String, Object> defaults = new HashMap<>();
    Map<String, String> fetched = new HashMap<>();
    Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.putAll(values);
        return Tasks.forResult(null);
    }

    /**
     * Ignores the interval and copies published at once; the real fetch can be throttled or fail.
     */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        fetched = new HashMap<>(published);
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        boolean changed = !active.equals(fetched);
        active = fetched;
        return Tasks.forResult(changed);
    }

    public String getString(String key) {
        return active.containsKey(key) ? active.get(key) : String.valueOf(defaults.getOrDefault(key, ""));
    }
}
