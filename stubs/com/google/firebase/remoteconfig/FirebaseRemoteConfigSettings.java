/*
 * Stand-in for Firebase Remote Config's settings, which are not served here: only the members
 * that this app calls.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
	final long minimumFetchIntervalInSeconds;

	FirebaseRemoteConfigSettings(Builder builder) {
		minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
	}

	public static class Builder {
		/**
		 * This is 0 unless set; the real builder defaults to twelve hours.
		 */
		long minimumFetchIntervalInSeconds;

		public Builder setMinimumFetchIntervalInSeconds(long seconds) {
			minimumFetchIntervalInSeconds = seconds;
			return this;
		}

		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings(this);
		}
	}
}
