import java.util.Random;

public final class FractalGenerator {
	
	static Random rand;
	
	static {
		rand=new Random();
	}
	
	private FractalGenerator() {
	}
	
	/* makes a heightfield of 1<<10 values using midpoint displacement,
	 * then centers it in the range and smooths it.
	 * 
	 * second value controls the initial displacement as a percentage
	 * of the range, third is the range of the values. The first value is unused.
	 * */
public static int[] makeBrownianFractal(int width,int displacement,int range,long seed){
	
	rand.setSeed(seed);
	
	int[] line=new int[1<<10];
	int start=0;
	int end=line.length-1;
	
	
	int dev=(range*displacement)/100;
	
	line[start]=Math.abs(rand.nextInt()%range);
	line[end]=Math.abs(rand.nextInt()%range);
	
	midpoint(line,start,end,dev,range);
	
	// normalize so the value tends to be in the middle of the range
	long average=0;
	for (int i=0;i<line.length;i++) {
		average+=line[i];
	}
	average/=line.length;
	long adjust=(range/2)-average;
	
	for (int i=0;i<line.length;i++) {
		line[i]+=adjust;
	}
	
	
	return smooth(line,6);
}

private static int[] smooth(int[] line,int depth){
	int size=line.length;
	int[] smoothed=new int[line.length];
	int range=depth;
	int half=range/2;
	
	int sum=0;
	for (int i=0;i<range;i++) {
		sum+=line[i];
	}
	for (int i=0;i<half;i++) {
		smoothed[i]=(short)(sum/range);
	}
	
	
	for(int i=half;i<size-half;i++) {
		smoothed[i]=(short)(sum/range);
		sum-=line[i-half];
		sum+=line[i+half];
		
	}
	for(int i=size-half;i<size;i++) {
		smoothed[i]=(short)(sum/range);
	}
	
	return smoothed;
}

private static void midpoint(int[] line,int start,int end,
							 int dev,int max){
	if (end-start<2) return;
	if (dev<1) dev=1;
	int middle=(start+end)/2;
	int error=Math.abs(rand.nextInt()%(dev*2+1))-dev;
	line[middle]=(line[start]+line[end])/2+error;
	if (line[middle]<0) line[middle]=0;
	if (line[middle]>=max) line[middle]=max-1;
	midpoint(line,start,middle,dev/2,max);
	midpoint(line,middle,end,dev/2,max);
}

}
