/*
 * Stand-in for riven.classpath.HighLevel, outside code that no registry serves: the one helper
 * this project calls.
 */
package riven.classpath;

public class HighLevel {

	/**
	 * Sleeps for the given milliseconds; an interrupt ends the sleep early and stays set.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
