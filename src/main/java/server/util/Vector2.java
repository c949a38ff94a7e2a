/*
 * A mutable pair printed as "(x, y)"; the empty constructor leaves both null.
 */
package server.util;

public class Vector2<T> {

	public T x;
	public T y;

	public Vector2() {
	}

	public Vector2(T x, T y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
