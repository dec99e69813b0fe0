/*
 * Maps user text to four fixed tuning levels, each holding a lowercase key for parsing.
 */
package com.fenvonix.tpsbalancer;

import java.util.Locale;

public enum TuningProfile {
	NORMAL("normal"),
	MILD("mild"),
	MODERATE("moderate"),
	AGGRESSIVE("aggressive");

	private final String key;

	TuningProfile(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}

	/**
	 * Returns null for null, blank or unmatched text; for example " Mild " is trimmed, lowercased
	 * and matches MILD by its key.
	 */
	public static TuningProfile fromInput(String input) {
		if (input == null || input.isBlank()) {
			return null;
		}
		String normalized = input.trim().toLowerCase(Locale.ROOT);
		for (TuningProfile profile : values()) {
			if (profile.key.equals(normalized) || profile.name().equalsIgnoreCase(normalized)) {
				return profile;
			}
		}
		return null;
	}
}
