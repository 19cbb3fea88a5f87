// Fixed-point arithmetic with 16 fraction bits.
public final class FP {

	private static final int SHIFT=16;
	private static final int ONE=1<<SHIFT;

	// sine and cosine of whole degrees 0..359, in fixed point
	public static final int[] sinTab=new int[360];
	public static final int[] cosTab=new int[360];

	static {
		for (int i=0;i<360;i++) {
			double r=Math.toRadians(i);
			sinTab[i]=(int)Math.floor(Math.sin(r)*ONE+0.5);
			cosTab[i]=(int)Math.floor(Math.cos(r)*ONE+0.5);
		}
	}

	private FP() {
	}

	public static int intToFP(int i) {
		return i<<SHIFT;
	}

	public static int toInt(int fp) {
		return fp>>SHIFT;
	}

	public static int Mul(int a, int b) {
		return (int)(((long)a*b)>>SHIFT);
	}

	public static int Div(int a, int b) {
		return (int)(((long)a<<SHIFT)/b);
	}

	// square root of a fixed-point value; a negative value gives 0
	public static int Sqrt(int fp) {
		if (fp<=0) return 0;
		long n=(long)fp<<SHIFT;
		long r=n;
		long next=(r+1)/2;
		while (next<r) {
			r=next;
			next=(r+n/r)/2;
		}
		return (int)r;
	}
}
