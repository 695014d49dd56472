/*
 * Decides whether a new location fix should replace the current best one, using its age, accuracy
 * radius and provider.
 */
package com.belrolix.util;

import android.location.Location;

import java.util.Objects;

public class LocationTrackerHelper {

	private static final long TWO_MINUTES = 2 * 60 * 1000;

	/**
	 * Whether a new fix should replace the best one so far: a much newer fix always does and a much
	 * older one never; otherwise a more accurate fix does, and so does a newer one that is not less
	 * accurate, or not much less accurate when it comes from the same provider.
	 */
	public boolean isBetterLocation(Location location, Location currentBest) {
		if (currentBest == null) return true;

		// Times are in milliseconds; a difference of exactly two minutes falls through to the
		// accuracy checks.
		long timeDelta = location.getTime() - currentBest.getTime();
		if (timeDelta > TWO_MINUTES) return true;
		if (timeDelta < -TWO_MINUTES) return false;
		boolean isNewer = timeDelta > 0;

		// A larger accuracy value means a wider error radius; the cast drops fractions, so 10.6
		// against 10.2 counts as equal.
		int accuracyDelta = (int) (location.getAccuracy() - currentBest.getAccuracy());
		boolean sameProvider = Objects.equals(location.getProvider(), currentBest.getProvider());

		if (accuracyDelta < 0) return true;
		if (isNewer && accuracyDelta == 0) return true;
		// Example: a fix 30 s newer with 50 m against 10 m gives 40, accepted only from the same
		// provider.
		return isNewer && accuracyDelta <= 200 && sameProvider;
	}
}
