/**
 * Controls a cannon from the local player's input. getTurn marks it as the player's turn, puts the
 * terrain in local-aim mode, registers with the game screen, then polls every 20 ms until fire
 * becomes true and returns a shot with the selected weapon. While it is the player's turn, each
 * update call reads the held and one-shot direction flags and changes power and angle by a step
 * that depends on the tuning mode.
 */
public class LocalPlayerCannon extends LocalCannon
{

	public static final byte MODE_TUNE = 0;
	public static final byte MODE_FINETUNE = 1;
	public static final byte MODE_EFINETUNE = 2;

	GameScreen gs;

	boolean up, down, left, right, fire, myTurn;

	/**
	 * A Once flag asks for a single step and update clears it after use, while a held flag acts on
	 * every update call.
	 */
	boolean upOnce, downOnce, leftOnce, rightOnce, modeChangeOnce;

	byte mode;


	int weapon;

	private Delayer delayer;

	public LocalPlayerCannon(GameScreen gs, Terrain ter, int colour, int id, GameManager gm)
	{
		super(ter, id, gm, colour);
		this.gs = gs;
		delayer = new Delayer();
	}

	public void reset()
	{
		super.reset();
		mode = MODE_TUNE;
		weapon = 0;
	}
	public Turn getTurn()
	{
		myTurn = true;
		fire = false;
		// An empty weapon slot falls back to slot 0.
		if (shots[weapon] == 0)
			weapon = 0;
		ter.setMode(Terrain.MODE_LOCALAIM);
		gs.setLPC(this);
		while(!fire)
			delayer.delay(20);
		myTurn = false;
		fire = false;
		return this.shoot(weapon);
	}

	public void changeWeapon()
	{
		// Wraps to slot 0 at the last slot or when the next slot holds weapon 0; with weapons
		// {3,5,0,...} the selection cycles 0, 1, 0.
		if (weapon == maxWeapons-1 || weapons[weapon+1] == 0)
			weapon = 0;
		else
			weapon++;
	}

	public byte getSelectedWeapon()
	{
		return weapons[weapon];
	}

	public int getShotsLeft()
	{
		return shots[weapon];
	}

	public void update()
	{
		super.update();
		if (!myTurn)
			return;
		if (modeChangeOnce)
		{
			mode = (byte)(mode+1);
			// Cycles TUNE, FINETUNE, EFINETUNE, then back to TUNE.
			if (mode == 3)
				mode = MODE_TUNE;
			modeChangeOnce = false;
		}
		if (up || upOnce)
		{
			// Power steps by 100, 10 or 1 by mode, while angle steps by 10 in TUNE and 1
			// otherwise.
			if (mode == MODE_FINETUNE)
				this.incPower(10);
			else if (mode == MODE_EFINETUNE)
				this.incPower(1);
			else if (mode == MODE_TUNE)
				this.incPower(100);
			upOnce = false;
		}
		if (down || downOnce)
		{
			if (mode == MODE_FINETUNE)
				this.decPower(10);
			else if (mode == MODE_EFINETUNE)
				this.decPower(1);
			else if (mode == MODE_TUNE)
				this.decPower(100);
			downOnce = false;
		}
		if (left || leftOnce)
		{
			this.decAngle(mode == MODE_FINETUNE || mode == MODE_EFINETUNE ? 1 : 10);
			leftOnce = false;
		}
		if (right || rightOnce)
		{
			this.incAngle(mode == MODE_FINETUNE || mode == MODE_EFINETUNE ? 1 : 10);
			rightOnce = false;
		}
	}

	public void explosionNotify(int x, int y, Cannon shootingCannon) {}

	public void resetControls()
	{
		// fire and myTurn are left as they are.
		right = rightOnce = left = leftOnce = down = downOnce = up = upOnce = false;
	}

	public String toString() { return "LocalPlayerCannon, id: " + id; }
}
