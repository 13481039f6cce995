package audio;

import java.io.Serializable;

/**
 * <p>This class represents a pair of two objects, a and b.</p>
 *
 *
 * @param <A> the first object in the pair
 * @param <B> the second object in the pair
 */
public class RAPair<A, B> implements Serializable {
	private static final long	serialVersionUID	= 2021342480625784051L;

	/** The first object of the pair (public access) */
	public A a;
	/** The second object of the pair (public access) */
	public B b;

	/** Constructor that assigns a and b (generally upcasted) to new RAPair(a, b) */
	public RAPair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	/** Empty constructor */
	public RAPair() {
		// Nothing to do here...
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o) {
		if (o instanceof RAPair<?, ?>) {
			// The elements are compared by identity, not by equals.
			if (((RAPair<A, B>) o).a == this.a && ((RAPair<A, B>) o).b == this.b)
				return true;
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException if a or b is null. The hash is the hash of a times 512, plus
		// the hash of b.
		return a.hashCode() * 512 + b.hashCode();
	}
}
