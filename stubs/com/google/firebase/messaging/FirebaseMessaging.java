// Stand-in for Firebase Cloud Messaging (not rebuilt here): subscribing to a topic does nothing.
package com.google.firebase.messaging;

public class FirebaseMessaging {

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public void subscribeToTopic(String topic) {
    }
}
