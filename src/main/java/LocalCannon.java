/**
 * Answers getNextTurn by calling the subclass's getTurn, so each turn is computed directly by the
 * subclass, as AICannon does.
 */
public abstract class LocalCannon extends Cannon {
	
	public LocalCannon(Terrain ter, int id, GameManager gm, int colour) {
		super(ter, id, gm, colour);
	}
	
	public abstract Turn getTurn();
	
	public Turn getNextTurn() {
		return getTurn();
	}
	
	public void update() {
		super.update();
	}

	
}
