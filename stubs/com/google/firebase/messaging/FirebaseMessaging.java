// Stand-in for Firebase Cloud Messaging, the push service, which can't run here:
// it only records the topics subscribed.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	public final Set<String> topics = new LinkedHashSet<>();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	/**
	 * Firebase's method returns a Task and subscribes through the push service; this one returns
	 * nothing and only adds to topics.
	 */
	public void subscribeToTopic(String topic) {
		topics.add(topic);
	}
}
