/*
 * Three mutable public values that start null, with no behaviour.
 */
package server.util;

public class Vector3<T> {

	public T x;
	public T y;
	public T z;
}
