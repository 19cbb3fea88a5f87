/**
 * Holds one turn's action (shoot, quit or pass) with angle, power and weapon. It packs to text
 * such as "s45,300,2" for a shot or a lone action letter otherwise, and parses that text back.
 * pack returns null for an unknown action, and unpack returns null for an unknown letter or
 * unreadable text.
 */
public class Turn
{
	public static final char ACT_SHOOT = 's';
	public static final char ACT_QUIT = 'q';
	public static final char ACT_PASS = 'p';

	char action;
	int ang;
	int power;
	byte weapon;

	public Turn(char action, int ang, int power, byte weapon)
	{
		this.action = action;
		this.ang = ang;
		this.power = power;
		this.weapon = weapon;
	}

	public String pack()
	{
		if (action == ACT_SHOOT)
			return new StringBuffer("s").append(ang).append(",").append(power).append(",").append(weapon).toString();
		else if (action == ACT_QUIT || action == ACT_PASS)
			return new StringBuffer().append(action).toString();
		else
			return null;
	}

	public String toString() { return pack(); }

	public static Turn unpack(String packed)
	{
		try
		{
			// An empty string, a missing comma or a bad number throws, and the catch turns any
			// such failure into null.
			char action = packed.charAt(0);
			if (action == ACT_SHOOT)
			{
				int ang, power;
				byte weapon;
				int comma1 = packed.indexOf(',');
				int comma2 = packed.indexOf(',', comma1+1);
				// For "s45,300,2", comma1 is 3 and comma2 is 7, giving angle 45, power 300 and
				// weapon 2.
				ang = Integer.parseInt(packed.substring(1, comma1));
				power = Integer.parseInt(packed.substring(comma1+1, comma2));
				// Values above 127 wrap when cast to byte.
				weapon = (byte)Integer.parseInt(packed.substring(comma2+1));
				return shootTurn(ang, power, weapon);
			}
			else if (action == ACT_QUIT)
				return quitTurn();
			else if (action == ACT_PASS)
				return passTurn();
			else
				return null;
		}
		catch (Exception e) { return null; }
	}

	public static Turn quitTurn() { return new Turn(ACT_QUIT, 0, 0, (byte)0); }
	public static Turn passTurn() { return new Turn(ACT_PASS, 0, 0, (byte)0); }
	public static Turn shootTurn(int ang, int power, byte weapon) { return new Turn(ACT_SHOOT, ang, power, weapon); }
}
