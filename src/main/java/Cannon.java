/*
 * Abstract base for a player's cannon, holding its position, aim, power, hit points and weapon
 * slots. doTurn asks the subclass for a Turn through getNextTurn, then either fires through the
 * terrain or dies. weapons and shots are parallel arrays kept packed from slot 0. The class also
 * maps the stored angle to the terrain's direction and supplies an integer arctangent table.
 */
import javax.microedition.lcdui.Image;

public abstract class Cannon{

	public static final byte SHOT_NONE=0;
	public static final byte SHOT_PELLET=1;
	public static final byte SHOT_DEBRIS=2;
	public static final byte SHOT_EXPL=3;	
	public static final byte SHOT_SMALLBOMB=4;
	public static final byte SHOT_CLUSTER=5;
	public static final byte SHOT_GRENADE=6;
	public static final byte SHOT_SHOTGUN=7;
	public static final byte SHOT_SMALLGRENADE=8;
	public static final byte SHOT_GRENADECLUSTER=9;
	public static final byte SHOT_WALLRAISER=10;	
	
	public static final int maxWeapons=10;
	
	int x;
	int y;
	int angle;
	int power;
	int hits;
	int points;
	int armor;
	
	int colour;
	int red, green, blue;
	
	boolean alive;
	Terrain ter;
	public final int id;
	
	public GameManager gm;

	public String name="Dummy";
	public int wins=0;
	
	protected byte[] weapons;
	/**
	 * Remaining count for the matching weapons slot. Negative means unlimited, because only
	 * positive counts are decremented.
	 */
	protected byte[] shots;
	
	/**
	 * One RGB row per colour, so colour must be 0 to 3.
	 */
	public static final int[][] barrelColour={
		{200,100,100},
		{100,200,100},
		{100,100,200},
		{200,200,100}
	};

	public static Image[] images;
	
	/**
	 * Degree results for atan, looked up by the ratio times 100. For example, atan(100) reads
	 * atanTab1[50], which is 45.
	 */
	public static final int[] atanTab1={
		90,88,87,86,85,84,83,81,
		80,79,78,77,76,75,74,73,
		72,71,70,69,68,67,66,65,
		64,63,62,61,60,59,59,58,
		57,56,55,55,54,53,52,52,
		51,50,50,49,48,48,47,46,
		46,45,45,44,44,43,43,42,
		42,41,41,40
	};
	public static final int[] atanTab2={
		39,37,35,33,31,30,28,27,
		26,25,24,23,22,21,21,20,
		19,19,18,18
	};
	public static final int[] atanTab3={
		15,12,10,8,7,7,6,5,
		5,5,4,4,4,3,3,3,
		3,3,3,3
	};
	
	static {
		images=new Image[4];
		for(int i=0;i<images.length;i++)
			images[i]=Cannons.getImage("cannon"+i);
	}

	/**
	 * The weapon id is read before the slot may be removed. When a limited count reaches zero,
	 * later slots shift down one and the last weapon slot is cleared.
	 */
	protected Turn shoot(int weapon){
		byte num=weapons[weapon];
		if (shots[weapon]>0) {
			shots[weapon]--;
			if (shots[weapon]==0){
				for (int i=weapon;i<(maxWeapons-1);i++){
					weapons[i]=weapons[i+1];
					shots[i]=shots[i+1];
				}
				weapons[maxWeapons-1]=0;
			}
		}
		return Turn.shootTurn(angle, power,num);
	}

	public Cannon(Terrain ter, int id, GameManager gm, int colour){
		this.ter=ter;
		this.id=id;
		this.gm=gm;
		points=0;

		weapons=new byte[maxWeapons];
		shots=new byte[maxWeapons];
		weapons[0]=SHOT_PELLET;
			shots[0]=-1;
		weapons[1]=SHOT_CLUSTER;
			shots[1]=-1;
		weapons[2]=SHOT_SHOTGUN;
			shots[2]=-1;
		this.colour=colour;
		red=barrelColour[colour][0];
		green=barrelColour[colour][1];
		blue=barrelColour[colour][2];
		// reset is overridable, so a subclass override runs here before that subclass's own field
		// initializers have run.
		reset();
	}

	public void reset(){
		angle=70;
		power=300;
		hits=1000;
		alive=true;
	}

	private void fire(Turn action){
		angle=action.ang;
		power=action.power;
		byte weapon=action.weapon;

		if (weapon==SHOT_GRENADE){
			ter.shoot(x, y+3, getTrueAngle(),power,weapon,-1,0,this);
		} else {
			ter.shoot(x, y+3, getTrueAngle(),power,weapon,0,0,this);
		}
	}

	/**
	 * Final, so every turn goes through the same dispatch. Any action other than shooting or
	 * quitting does nothing.
	 */
	public final void doTurn(){
		Turn action=getNextTurn();

		switch (action.action){
		case Turn.ACT_SHOOT:
			this.fire(action);
			break;
		case Turn.ACT_QUIT:
			this.die();
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the stored 0..180 angle onto the terrain's direction: 90 becomes 0, 180 becomes 90, and
	 * 45 becomes 315.
	 */
	public int getTrueAngle(){

		int trueangle;
		if (angle>=90){
			trueangle=angle-90;
		} else {
			trueangle=270+angle;
		}

		return trueangle;
	}

	public void hit(int energy){
		// Damage is scaled by armor. For example, energy 50 with armor 100 removes 50 of the 1000
		// hit points set by reset.
		this.hits-=energy*100/armor;
		if (hits<=0) die();
	}

	private void die(){
		hits=0;
		alive=false;
		// Death sets off a cluster explosion at the cannon's position.
		ter.clusterExplode(x, y, this);
	}

	public void incAngle(int increment){
		angle+=increment;
		if (angle>180) {
			angle=180;
		}
	}

	public void decAngle(int increment){
		angle-=increment;
		if (angle<0) {
			angle=0;
		}
	}

	public void incPower(int increment){
		power+=increment;
		if (power>1200) power=1200;
	}

	public void decPower(int increment){
		power-=increment;
		if (power<0) power=0;
	}

	public abstract void explosionNotify(int x, int y, Cannon fromCannon);

	public abstract Turn getNextTurn();	
	
	public Image getImage() {
		return images[colour];
	}
	
	public String packOptions() {
		StringBuffer r=new StringBuffer();
		r.append(name);
		r.append(',');
		r.append(colour);
		return r.toString();
	}
	
	/**
	 * Expects the "name,colour" form produced by packOptions. Both fields are assigned only after
	 * parsing succeeds, so malformed input leaves them unchanged.
	 */
	public void unpackOptions(String s) {
		try {
			int next=s.indexOf(',');
			String name=s.substring(0, next);
			int colour=Integer.parseInt(s.substring(next+1));
			
			this.name=name;
			this.colour=colour;
		}
		catch(Exception e) {
			//not much to do here...
		}
	}

	public void update() {
		// When the ground height at x is below y, the cannon drops to it and takes 10 energy of
		// damage per unit fallen.
		int ty=ter.getTankHeight(x);
		if (ty<y) {
			hit((y-ty)*10);
			y=ty;
		}
	}
	
	/**
	 * Precision falls in steps: step 2 below 120, step 10 below 320, and step 100 below 2320.
	 * Larger ratios return 0, and negative inputs are mirrored.
	 */
	public static int atan(int i) {
		if (i<0)
			return -atan(-i);
		if (i==0)
			return 90;
		if (i<120)
			return atanTab1[i/2];
		if (i<320)
			return atanTab2[(i-120)/10];
		if (i<2320)
			return atanTab3[(i-320)/100];
		return 0;
	}
	
	
}
