/**
 * Linear congruential generator that returns state bits above the low 16, reduced modulo 32768.
 */
public class SimpleRandom
{
	private long seed;

	public SimpleRandom(long seed) { this.seed = seed; }
	public SimpleRandom() { this(System.currentTimeMillis()); }

	public void setSeed(long s) { seed = s; }

	public int nextInt()
	{
		seed = seed*1103515245+12345;
		// Signed division and remainder, so results can be negative.
		return (int)(seed/65536) % 32768;
	}
	public long nextLong()
	{
		return ((long)nextInt() << 32) + nextInt();
	}
}
