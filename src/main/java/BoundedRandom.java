/*
 * Returns a uniform int in [0, bound): a power-of-two bound scales next(31) directly, and other
 * bounds discard draws that would skew the remainder.
 */
import java.util.Random;

public final class BoundedRandom extends Random {
	public final int nextInt(int bound) {
		if (bound <= 0) {
			throw new IllegalArgumentException("n must be positive");
		}

		if ((bound & -bound) == bound) { // bound is a power of 2
			return (int) ((bound * (long) next(31)) >> 31);
		}

		int bits, val;
		do {
			bits = next(31);
			val = bits % bound;
		} while (bits - val + (bound - 1) < 0);
		return val;
	}
}
