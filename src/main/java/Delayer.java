/**
 * Pauses the calling thread for up to ms milliseconds by waiting on this object's monitor.
 */
public class Delayer {
	public synchronized void delay(int ms) {
		try {
			wait(ms);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
	}
}
