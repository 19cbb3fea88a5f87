/**
 * Runs a game on a background thread started by setupOptions or playLocalGame, which set the mode
 * that run acts on. In setup mode it reads option values from the screen and applies them to the
 * terrain. In play mode it runs player setup, then plays rounds until rounds is reached. Each
 * round it reorders players, assigns them terrain slots and credits the winner. Players sit packed
 * from index 0 in a fixed array, with numPlayers in use.
 */
public class GameManager implements Runnable {
	
	private static final byte MODE_PLAY=0;
	private static final byte MODE_ALT1=1;
	private static final byte MODE_ALT2=2;
	private static final byte MODE_SETUP=3;
	
	public static final int maxPlayers=10;
	
	GameScreen gs;
	Terrain ter;

	public Cannon[] players;
	
	public int rounds;
	public int round;
	public int winner;
	public int numPlayers;

	public int id;
	public int gid;
	
	boolean local;
	
	private Thread thread;
	private SimpleRandom random;
	
	byte mode;
	
	/**
	 * Stock names handed out in turn, from a random starting index, to players added with an empty
	 * name.
	 */
	String[] playerNames={"Bob", "Joe", "Ralph", "Fred", "Max", "George", "Wolfgang", "Pepe", "Ronald", "Arnold", "Chuck", "Doug", "Edward", "Hank", "Jacque", "Lou", "Norm", "Otto", "Ted", "Ajax", "Sam", "Frank", "Bubba", "Biff", "Leroy", "Newton"};
	private int nextNameIndex;
	
	public GameManager(GameScreen gs, Terrain ter) {
		this.gs=gs;
		this.ter=ter;

		players=new Cannon[maxPlayers];
		
		random=new SimpleRandom();
		nextNameIndex=Math.abs((random.nextInt()/100))%playerNames.length;
	}

	public void run() {
		try {
			boolean error;
			// Players are cleared on every run, so each game collects its players anew through
			// setup.
			for (int i=0;i<players.length;i++){
				players[i]=null;
			}
			numPlayers=0;
			if (mode==MODE_SETUP) {
				int[] vals=gs.getGameOptions();
				// Null options mean the setup was cancelled.
				if (vals==null) {
					gs.showMenu();
					return;
				} else {
					setOptions(vals);
					gs.showMenu();
				}
				
			}
			if (mode==MODE_PLAY) {
				gs.setPlayers(players);
				error=!gs.startPlayerSetup(true,1);
				if (error) {
					gs.showMenu();
					return;
				}
				
				ter.reset();
				
				while (round<rounds) {
					// Sorting by id first means every round's shuffle starts from the same order.
					// The resulting array position becomes each cannon's terrain slot.
					sortPlayersById();
					shufflePlayers();
					for (int i=0;i<players.length;i++){
						if (players[i]==null) break;
						ter.setCannon(players[i], i);
					}
					winner=playRound();
					if (winner==Terrain.QUIT){
						//cancel, go to menu, disregard drawscreen and such
						gs.showMenu();
						return;
					}
					
					// winner is an index into players, or DRAW.
					Cannon roundWinner=winner==Terrain.DRAW ? null : players[winner];
					gs.showRoundOver(roundWinner);
					if (roundWinner!=null) roundWinner.wins++;
					
					round++;
				}

				gs.showGameOver();
				gs.showMenu();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Swap sort by ascending id. It stops at the first null because the array is packed.
	 */
	private void sortPlayersById() {
		for (int i=0;i<players.length;i++) {
			if (players[i]==null) break;
			for (int c=i+1;c<players.length;c++) {
				if (players[c]!=null && players[c].id<players[i].id) {
					Cannon temp=players[i];
					players[i]=players[c];
					players[c]=temp;
				}
			}
		}
	}
	
	private void shufflePlayers() {
		for (int i=0;i<numPlayers;i++) {
			// Fisher-Yates step: c falls in the range i to numPlayers-1.
			int c=i+Math.abs(random.nextInt()%(numPlayers-i));
			Cannon temp=players[i];
			players[i]=players[c];
			players[c]=temp;
		}
	}
	
	private int playRound() {
		gs.showPlayMode();
		// Each round gets a fresh seed for the terrain.
		return ter.playRound(random.nextLong());
	}
	
	public void stop() {
		ter.quit();
	}
	
	public void setupOptions(){
		mode=MODE_SETUP;
		thread=new Thread(this);
		thread.start();
	}
	
	public void playLocalGame() {
		mode=MODE_PLAY;
		round=0;
		thread=new Thread(this);
		thread.start();
	}
	
	public int getPlayerId() {
		switch(mode) {
			case MODE_PLAY:
				return 1;
			default:return 0;
		}
	}
	
	/**
	 * Writes the first seven values, each followed by a comma. For example, {1,2,3,4,5,6,7}
	 * becomes "1,2,3,4,5,6,7,".
	 */
	private String packValues(int[] vals){
		String r="";
		for (int i=0;i<7;i++) {
			r=new StringBuffer(r).append(vals[i]).append(",").toString();
		}
		return r;
	}

	/**
	 * Reverses packValues and needs a comma after the seventh value. It returns null if any field
	 * is missing or not a number.
	 */
	private int[] unpackValues(String in){
		int[] r=new int[7];
		try {
			int start=0;
			for (int i=0;i<7;i++) {
				int end=in.indexOf(',',start);
				r[i]=Integer.parseInt(in.substring(start,end));
				start=end+1;
			}
		}
		catch (Exception e) {
			return null;
		}
		return r;
	}

	public boolean isOkToStart(){
		if (numPlayers>1) {
			return true;
		} else return false;
	}

	public Cannon getCannonForId(int id){
		for (int i=0;i<numPlayers;i++){
			if (players[i].id==id) return players[i];
		}
		return null;
	}

	/**
	 * Order: terrain size (two values), wind (two values), gravity, armor and number of rounds.
	 */
	public void setOptions(int[] vals){
		ter.setSize(vals[0], vals[1]);
		ter.setWind(vals[2],vals[3]);
		ter.setGrav(vals[4]);
		ter.setArmor(vals[5]);
		rounds=vals[6];
	}
	
	public void addPlayer(Cannon p, String name){
		// The cannon is stored only while there is room.
		if (p!=null && numPlayers<maxPlayers) {
			players[numPlayers]=p;
			numPlayers++;
		}
		
		gs.setPlayers(players);
		
		// Names are cut to 10 characters. Empty names take the next stock name, wrapping back to
		// the first.
		if (name.length()>10) name=name.substring(0, 10);
		if (name.length()==0) name=playerNames[nextNameIndex++];
		if (nextNameIndex==playerNames.length) nextNameIndex=0;
		p.name=name;
		gs.showPlayerSetup();
	}
	
	public void cleanUp(){
	}

}
