package progress.message.util.license;

class Random16 {
    
	public static final boolean bTraceEvents = false;
 
	// A linear congruential generator in the style of java.util.Random,
	// reduced to an 18 bit seed. It is very fast, but of very poor quality.
	private long seed;
	private static final long multiplier = 845431L;
	private static final long addend = 0xBL;
	private static final long seedBits = 18;
	private static final long mask = (1L << seedBits) - 1;
	
	Random16(long seed) {
			setSeed(seed);
	}
	
	final synchronized void setSeed(long seed) {
       this.seed = (seed * multiplier + addend) & mask;
	}
	
	// Advances the seed and returns its top <bits> bits
	private synchronized int next(int bits) {
        long nextseed = (seed * multiplier + addend) & mask;
        seed = nextseed;
        return (int) (nextseed >>> (int) (seedBits - bits));
	} 
	
	int nextInt() {
		return next(16);
	} 
    
}
