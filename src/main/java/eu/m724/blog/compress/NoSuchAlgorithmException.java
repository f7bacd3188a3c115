/*
 * Checked exception naming an unavailable compression algorithm, keeping its name and the
 * underlying cause.
 */
package eu.m724.blog.compress;

public class NoSuchAlgorithmException extends Exception {
	private final String algorithm;

	public NoSuchAlgorithmException(String algorithm, Throwable cause) {
		super("Algorithm unavailable:" + algorithm, cause);
		this.algorithm = algorithm;
	}

	public String getAlgorithm() {
		return algorithm;
	}
}
