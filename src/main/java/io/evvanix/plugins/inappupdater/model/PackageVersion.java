/*
 * Parses dotted version strings into integer parts and compares them numerically, part by part,
 * with equality and hashing kept consistent with that order.
 */
package io.evvanix.plugins.inappupdater.model;

import java.util.Arrays;

/**
 * A dotted numeric version such as 1.2.0. Missing parts count as 0, so 1.2 equals 1.2.0.
 */
public class PackageVersion {
	private final String text;
	private final int[] numbers;

	private PackageVersion(String text, int[] numbers) {
		this.text = text;
		this.numbers = numbers;
	}

	public static PackageVersion create(String text) {
		// Each part must be a decimal int, else parseInt throws NumberFormatException; split drops
		// trailing empty parts, so 1.2. parses as 1.2.
		String[] parts = text.split("\\.");
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			numbers[i] = Integer.parseInt(parts[i]);
		}
		return new PackageVersion(text, numbers);
	}

	private int compareTo(PackageVersion other) {
		for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
			int a = i < numbers.length ? numbers[i] : 0;
			int b = i < other.numbers.length ? other.numbers[i] : 0;
			if (a != b) {
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}

	public boolean largerThan(PackageVersion other) {
		return compareTo(other) > 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PackageVersion && compareTo((PackageVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		int length = numbers.length;
		// Trailing zeros are dropped before hashing, so versions that compare equal, such as 1.2
		// and 1.2.0, both hash the parts [1, 2].
		while (length > 0 && numbers[length - 1] == 0) {
			length--;
		}
		return Arrays.hashCode(Arrays.copyOf(numbers, length));
	}

	@Override
	public String toString() {
		return text;
	}
}
