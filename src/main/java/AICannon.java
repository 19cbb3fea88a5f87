/*
 * Drives a computer-controlled cannon. It targets the nearest live cannon that is at least 30
 * units away horizontally. For each launch power it solves the horizontal velocity, traces the
 * shot and keeps the velocities that land closest to the target. A random aim error perturbs those
 * velocities: it is rolled when the target changes and narrows after every shot. explosionNotify
 * can switch the target to whichever cannon's shot landed near this one.
 */
import java.util.Random;

public class AICannon extends LocalCannon {

	private Cannon target;
	private int nearestDistance=10000;
	private Random random; 

	private int aimErrorX, aimErrorY;
	private int accuracy;
	private int spare1, spare2;
	/**
	 * Indexed by accuracy, which must be 0 to 5. Each entry is the maximum aim error in percent.
	 * For example, 200 gives an error in (-2000, 2000) thousandths, and 1 gives under 1 percent.
	 */
	private int[] errorRanges={200, 100, 50, 30, 20, 1};
	private int[] accuracyTable1={30, 45, 55, 70, 80, 100};
	private int[] accuracyTable2={10, 15, 20, 30, 40, 100};

	public static final byte ACC_CONS=0;
	public static final byte ACC_CONV=1;

	public AICannon (Terrain ter, int colour, int seed, int accuracy, int id, GameManager gm){
		super(ter, id, gm, colour);
		// Adding the seed keeps AIs created in the same millisecond from rolling identical errors.
		random=new Random(System.currentTimeMillis()+seed);
		this.accuracy=accuracy;
	}

	public void reset() {
		super.reset();
		target=null;
	}

	public Turn getTurn(){
		return computeTurn();
	}

	private void setTarget(Cannon c){
		// The error is rerolled only when the target changes, so repeated shots at one target keep
		// narrowing it. The parameter c must be non-null.
		if(!c.equals(target)){
			// Remainder of a signed int, so the error can be negative, lying strictly between
			// minus and plus ten times the range.
			aimErrorX=(random.nextInt() % (errorRanges[accuracy]*10));
			aimErrorY=(random.nextInt() % (errorRanges[accuracy]*10));
			target=c;
		}
	}

	private void findTarget(){
		Cannon all[]=ter.getCannons();
		int distance;
		int nearest=10000;
		target=null;
		for (int i=0;i<all.length;i++){
			if ((all[i]==null) || !all[i].alive) continue;
			distance=Math.abs(all[i].x-x);
			// The 30-unit minimum excludes this cannon itself (distance 0) and any cannon too
			// close to aim at. Picking a target also lowers the explosion threshold to 100.
			if (distance<nearest && distance>=30) {
				setTarget(all[i]);
				nearest=distance;
				nearestDistance=100;
			}
		}
	}

	private Turn computeTurn(){
		int newpower;
		int newvelx=0;
		int newvely=0;
		int velx=0;
		int vely=0;
		int land=0;
		int missdist=10000;
		int bestmd=10000;

		// A target is kept across turns until it dies.
		if ((target==null) || !target.alive) findTarget();

		if (target==null)
			return Turn.passTurn();
		else {

			// Tries powers 50, 150, up to 1150, which is twelve candidates.
			for (newpower=50;newpower<=1200;newpower+=100) {
				int vert=FP.intToFP(newpower)/160;
				newvelx =solveVelocityX(vert);
				land=ter.traceShot(FP.intToFP(x),FP.intToFP(y+3),newvelx,vert);
				// The miss distance comes from the unperturbed trace, so the aim error never
				// influences which candidate wins.
				missdist=Math.abs(land-((target.x)));

				//add error
				newvelx=newvelx*(1000+aimErrorX)/1000;
				newvely=vert*(1000+aimErrorY)/1000;

				// Drops candidates whose perturbed speed would exceed the 1200 power cap.
				if (FP.Sqrt(FP.Mul(newvelx,newvelx)+FP.Mul(newvely,newvely))*160>FP.intToFP(1200)) {
					continue;
				}

				// A miss under 10 units is accepted at once. Otherwise the closest miss so far is
				// kept.
				if (missdist<10){
					velx=newvelx;
					vely=newvely;
					break;
				} else if (missdist<bestmd) {
					bestmd=missdist;
					velx=newvelx;
					vely=newvely;
				}
			}

			// Zero velocities mean every candidate broke the power cap, so the AI re-targets and
			// passes.
			if (velx==0 && vely==0) {
				findTarget();
				return Turn.passTurn();
			}

			angle=90+Cannon.atan(vely*100/velx);

			power=FP.Sqrt(FP.Mul(velx,velx)+FP.Mul(vely,vely));
			power=FP.toInt(power*150);

			// Each shot redraws the error within its current magnitude, so it tends toward zero
			// over successive shots.
			if (Math.abs(aimErrorX)>0)
				aimErrorX=random.nextInt() % (Math.abs(aimErrorX));
			if (Math.abs(aimErrorY)>0)
				aimErrorY=random.nextInt() % (Math.abs(aimErrorY));
		}
		return shoot(0);
	}

	// horizontal velocity that lands the shot on the target for the given vertical velocity
	private int solveVelocityX(int vy) {
		// Flight time is the larger root of grav*t*t + v*t + h = 0, rounded to whole steps plus
		// one. Horizontal velocity is then (dx - wind/2 * t*t) / t, which offsets the wind drift.
		int grav=-ter.grav/2;
		int v=vy;
		int h=y+3-target.y;

		int det=FP.Sqrt(FP.Mul(v,v)-(4*FP.Mul(grav,FP.intToFP(h))));

		int a0=FP.Div((-v+det),2*grav);
		int a1=FP.Div((-v-det),2*grav);
		a0=FP.toInt(Math.max(a0,a1)+1);

		int dx=target.x-x;

		int a=ter.wind/2;

		int velx=(FP.intToFP(dx)-a*a0*a0)/a0;

		return velx;

	}

	public void explosionNotify(int x, int y, Cannon fromCannon){
		// Explosions from this cannon's own shots never cause retargeting.
		if (fromCannon.equals(this)) {return;}
		int distance=Math.abs(x-this.x)+Math.abs(y-this.y);
		// Uses Manhattan distance. The AI switches to the shooter if the blast is the nearest seen
		// so far, or lands within 30 units.
		if ((distance<nearestDistance)||(distance<30)){
			nearestDistance=distance;
			setTarget(fromCannon);
		}
	}

	public void update() {
		super.update();
	}

	public String toString() {
		return "AICannon, id: "+id;
	}

}
