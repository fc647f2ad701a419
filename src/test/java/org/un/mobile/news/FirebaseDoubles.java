/*
 * Robolectric shadows that stand in for FirebaseAnalytics and FirebaseMessaging, recording calls
 * in static lists instead of reaching the network. Subscribe and unsubscribe both append to
 * topics, with a leading + or - on the topic name, so one list keeps their order. Both return
 * already completed tasks.
 */
package org.un.mobile.news;

import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Test doubles that record what reaches Firebase: analytics events and topic (un)subscriptions. */
public class FirebaseDoubles {
    /**
     * The static lists outlive a single test, so clear has to be called to start from empty;
     * events and bundles grow together, so the same index pairs an event name with its parameters.
     */
    static final List<String> events = new ArrayList<>();
    static final List<Bundle> bundles = new ArrayList<>();
    static final List<String> topics = new ArrayList<>();

    static void clear() {
        events.clear();
        bundles.clear();
        topics.clear();
    }

    @Implements(FirebaseAnalytics.class)
    public static class Analytics {
        @Implementation
        public void logEvent(String name, Bundle params) {
            events.add(name);
            bundles.add(params);
        }
    }

    @Implements(FirebaseMessaging.class)
    public static class Messaging {
        @Implementation
        public Task<Void> subscribeToTopic(String topic) {
            topics.add("+" + topic);
            return Tasks.forResult(null);
        }

        @Implementation
        public Task<Void> unsubscribeFromTopic(String topic) {
            topics.add("-" + topic);
            return Tasks.forResult(null);
        }
    }
}
