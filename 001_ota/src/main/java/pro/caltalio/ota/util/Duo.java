package pro.caltalio.ota.util;

/**
 * A pair of values, read through its fields.
 */
public class Duo<L, R> {

	public final L left;
	public final R right;

	public Duo(L left, R right) {
		this.left = left;
		this.right = right;
	}

}
