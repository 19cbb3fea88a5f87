/*
 * Runs one round of an artillery game on a column height map: it builds random ground, places
 * cannons, plays turns on a background thread, moves projectiles, carves craters, lets lifted
 * ground fall back, and draws each frame. playRound seeds the random source, creates the terrain,
 * places cannons and computes the smoothed camera line, then starts TurnThread and polls until
 * roundOver is set. Each turn hands control to the active cannon and then waits while mode is
 * MODE_TRACKSHOT or MODE_TRACKHOLE. addShot switches mode to MODE_TRACKSHOT, and update(), called
 * from the rendering side, advances shots and later sets MODE_WAIT, so turns stall unless frames
 * keep being drawn. The turn thread and update() share mode, the shots pool and the ground, hole
 * and loose arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Terrain {

    /**
     * Capacity of every per-column array; the width given to setSize must not exceed it.
     */
    public static final int maxWidth = 1000;

    public static final byte MODE_LOCALAIM = 0, MODE_TRACKSHOT = 1, MODE_WAIT = 2,
            MODE_FREEVIEW = 3, MODE_TRACKHOLE = 4;

    /**
     * Chooses renderCY while tracking a shot: TRACK_GROUND follows camY + 30, TRACK_SHOT follows
     * the shot height, and TRACK_MIXED follows the shot but never higher than camY + 80.
     */
    public static final byte TRACK_GROUND = 0, TRACK_SHOT = 1, TRACK_MIXED = 2;

    /**
     * Negative results of playRound, kept apart from winning cannon indexes, which are 0 or more.
     */
    public static final int DRAW = -1,
            QUIT = -2;

    /**
     * explosionProfile gives, for each horizontal offset i from the blast centre, the half-depth v
     * that carveCrater cuts on both sides, so it spans 16 columns each way.
     */
    private static int[] profileA = {6, 6, 5, 5, 4, 2},
            profileB = {8, 8, 7, 7, 6, 5, 4, 2},
            explosionProfile = {16, 16, 16, 16, 15, 15, 15, 14, 14, 13, 13, 12, 11, 9, 7, 4};
    /**
     * Indexed 0..31 by the clamped slope magnitude computed in the grenade bounce.
     */
    private int[] slopeCos, slopeSin;

    private SimpleRandom random;

    private Delayer delayer;

    /**
     * wind and grav are added to shot speeds every step; doTurn keeps wind within plus or minus
     * FP.intToFP(maxWind) / 10000.
     */
    int width, wind, grav, maxWind, windChange, grain;
    /**
     * renderCX and renderCY are the world point the view centres on; scale is 1 or 2 world columns
     * per screen pixel.
     */
    int renderWidth, renderHeight, renderW2, renderH2, renderCX, renderCY, scale;
    int freeViewCX, freeViewCY;

    /**
     * Held flags move the free view on every frame while set; the *Once flags move it once and
     * update() clears them.
     */
    boolean up, down, left, right, upOnce, downOnce, leftOnce, rightOnce,
            roundOver;

    /**
     * ground is the surface height per column; while hole is non-zero it counts down frames until
     * the floating slab of thickness loose lands back on ground; camY is a smoothed ground used by
     * the camera.
     */
    short ground[], hole[], loose[], camY[], bg[];

    int numCannons, numShots, armor, winner;

    Cannon[] cannons;
    Shot[] shots;

    /**
     * Search start for free slots: addShot and removeShot keep every slot below this index
     * occupied.
     */
    int firstEmpty;

    /**
     * active is the index of the cannon whose turn it is; activeShots counts occupied slots in
     * shots.
     */
    int active, activeShots;

    byte mode, trackMode;

    /**
     * Number of updateShots steps per tracked frame; it also sets explosion lifetimes to 9 *
     * updateSkip - 1, so with 3 a blast starts at 26 and val / updateSkip stays within the 9
     * colour entries.
     */
    int updateSkip;
    TurnThread turnThread;
    GameScreen gs;

    Image[] weaponImages;

    /**
     * Maps the value of getSelectedWeapon to an index into weaponImages; entries of -1 have no
     * matching image.
     */
    int [] weaponImageMapping =
      {-1, 0, -1, -1, -1, 1, 3, 2, -1, 4, 5};

    // Shot types:
        public static final byte SHOT_NONE = 0;
        public static final byte SHOT_PELLET = 1;
        public static final byte SHOT_DEBRIS = 2;
        public static final byte SHOT_EXPL = 3;
        public static final byte SHOT_SMALLBOMB = 4;
        public static final byte SHOT_CLUSTER = 5;
        public static final byte SHOT_GRENADE = 6;
        public static final byte SHOT_SHOTGUN = 7;
        public static final byte SHOT_SMALLGRENADE = 8;
        public static final byte SHOT_GRENADECLUSTER = 9;
        public static final byte SHOT_WALLRAISER = 10;

    /**
     * Indexed by shot type: SHOT_EXPL (3) is false in both, so blasts stay where they appear,
     * while the grenade types (6 and 8) fall under gravity but ignore wind.
     */
    boolean[] windAffects =
            {false, true, true, false, true, true, false, true, false, true, true};
    boolean[] gravAffects =
            {false, true, true, false, true, true, true, true, true, true, true};
    /**
     * Explosion colour by step 0..8; since an explosion's val counts down, it is drawn brightest
     * first and fades toward dark red.
     */
    short[] expR =
            {30, 60, 80, 100, 120, 160, 200, 250, 255};
    short[] expG =
            {0, 0, 30, 60, 80, 100, 140, 180, 230};
    short[] expB =
            {0, 0, 10, 30, 40, 50, 60, 70, 100};

    /**
     * Frees all slots and resets the counters; mode is left as it is.
     */
    private void clearShots(){
       for (int i=0;i<numShots;i++)
            shots[i].type = SHOT_NONE;
      firstEmpty = 0;
      activeShots = 0;
    }

    /**
     * Fires from (ix, iy) along angle index dir, taking sinTab as the x part and cosTab as the y
     * part. The speed is FP.Mul of that direction with FP.intToFP(power) / 160, and the start
     * point is moved 12 direction units ahead so the shot leaves clear of the cannon.
     */
    public void shoot(int ix, int iy, int dir, int power, byte type, int val,
            int val2, Cannon owner) {

        int sx = FP.sinTab[dir];
        int sy = FP.cosTab[dir];

        int ssx = FP.Mul(sx, FP.intToFP(power) / 160);
        int ssy = FP.Mul(sy, FP.intToFP(power) / 160);
        addShot(FP.intToFP(ix) + sx * 12, FP.intToFP(iy) + sy * 12,
               ssx, ssy, type, val, val2, owner);
    }

    /**
     * Returns false for SHOT_NONE or when all 30 slots are taken, so extra fragments are silently
     * dropped. On success it caches the integer position, counts the shot and sets MODE_TRACKSHOT,
     * so any new shot, even an explosion marker, makes the camera track. It is also called inside
     * the updateShots loop, where a slot after the current one is moved in the same pass and an
     * earlier one only on the next.
     */
    public boolean addShot(int ix, int iy, int isx, int isy, byte type,
            int val, int val2, Cannon owner) {
       int i;

       if (type == SHOT_NONE)
          return false;

       // Begins at firstEmpty because every lower slot is known to be occupied.
       for (i = firstEmpty; i < numShots && shots[i].type != SHOT_NONE; i++);
       if (i == numShots)
          return false;

       shots[i].x = ix;
       shots[i].xsp = isx;
       shots[i].y = iy;
       shots[i].ysp = isy;
       shots[i].type = type;
       shots[i].val = val;
       shots[i].val2 = val2;
       shots[i].ix = FP.toInt(ix);
       shots[i].iy = FP.toInt(iy);
       shots[i].owner = owner;
       activeShots++;
       // The slot just filled is now in use, and the ones between the old firstEmpty and i were
       // too, so the invariant holds.
       firstEmpty = i;

       setMode(MODE_TRACKSHOT);

       return true;
    }

    /**
     * activeShots is decreased unconditionally, so n must be an occupied slot.
     */
    private void removeShot(int n) {
       shots[n].type = SHOT_NONE;
       if (firstEmpty > n)
          firstEmpty = n;
       activeShots--;
    }

    /**
     * Allocates all column arrays at maxWidth and 30 reusable Shot objects once, loads images
     * "weapon0" to "weapon5", and sizes cannons to maxCannons, which bounds the indexes setCannon
     * may use.
     */
    public Terrain(GameScreen gs, int maxCannons) {

        this.gs = gs;
        numShots = 30;

        updateSkip = 3;

        ground = new short[maxWidth];
        hole = new short[maxWidth];
        loose = new short[maxWidth];
        camY = new short[maxWidth];
        bg = new short[maxWidth];
        shots = new Shot[numShots];
        for (int i = 0; i < numShots; i++)
           shots[i] = new Shot();

        weaponImages = new Image[6];
        for (int i = 0; i < weaponImages.length; i++){
           weaponImages[i] = Cannons.getImage("weapon" + i);
        }

        delayer = new Delayer();

        cannons = new Cannon[maxCannons];

        reset();
        initSlopeTables();
    }

    /**
     * For i in 0..30 the angle is 90 minus Cannon.atan(i * 100 / 8); for example i = 8 passes 100
     * and i = 4 passes 50. Entry 31 is set directly to FP.intToFP(-1) and FP.intToFP(0) instead of
     * being computed.
     */
    private void initSlopeTables(){
      slopeCos = new int[32];
      slopeSin = new int[32];
      for (int i = 0; i < 31; i++){
         int angle = 90 - Cannon.atan(i * 100 / 8);
         slopeCos[i] = FP.cosTab[angle];
         slopeSin[i] = FP.sinTab[angle];
      }
      slopeCos[31] = FP.intToFP(-1);
      slopeSin[31] = FP.intToFP(0);
    }

    /**
     * Only raises the stop flag of a running turn thread and does not wait for it; the cannons
     * array keeps its entries, and only numCannons drops to 0.
     */
    public void reset() {
        numCannons = 0;

        if (turnThread != null) turnThread.stop = true;

        clearShots();

        random = new SimpleRandom();

        mode = MODE_LOCALAIM;
        trackMode = TRACK_MIXED;

        // Skip 'skip' rendering steps when recalculating shot
        // (cannon rendering speed up)
        updateSkip = 3;

        scale = 1;
    }

    public void quit() {
        winner = QUIT;
        roundOver = true;
    }

    public void setRenderDimensions(int w, int h) {
        renderWidth = w;
        renderHeight = h;
        renderW2 = w / 2;
        renderH2 = h / 2;
    }

    public void setArmor(int armor) {
        this.armor = armor;
    }

    /**
     * maxWind bounds the size of the wind and windChange bounds each per-turn drift; 0 for either
     * turns that part off.
     */
    public void setWind(int maxWind, int windChange) {
       this.maxWind = maxWind;
       this.windChange = windChange;
    }

    public void clearCannons() {
        numCannons = 0;
    }

    /**
     * numCannons grows to cover the highest index set, so skipping an index leaves an unset entry
     * within the count.
     */
    public void setCannon(Cannon c, int index) {
        if (index >= numCannons)
            numCannons = index + 1;
        cannons[index] = c;
    }

    /**
     * Cuts the width into numCannons equal strips, shuffles which cannon gets which strip, and
     * puts each cannon near its strip centre with a random offset. Example: width 1000 with 4
     * cannons gives strips of 250 and centres at 125, 375, 625 and 875, each moved by a remainder
     * of nextInt by 117, so by less than 117 either way.
     */
    private void placeCannons() {
       int localWidth = width / numCannons;
        int[] pos = new int[numCannons];
        int tmp, i;

        for (i = 0; i < numCannons; i++) pos[i] = i;

        // Randomize the cannon order
        for (i = 0; i < numCannons; i++) {
            // Picks a partner from i to numCannons - 1, a Fisher-Yates shuffle; Math.abs keeps the
            // index non-negative when the remainder is negative.
            int jPos = i + Math.abs(random.nextInt() / 100 % (numCannons  - i));
            tmp = pos[jPos];
            pos[jPos] = pos[i];
            pos[i] = tmp;
        }

        for (i = 0; i < numCannons; i++)
            placeCannon(pos[i], i * localWidth + localWidth / 2 +
                    (random.nextInt() % (localWidth / 2 - 8)));

    }

    public void setSeed(long seed) {
        random.setSeed(seed);
    }

    /**
     * The cannon sits 7 above the ground at x, and the 20 columns x-10..x+9 are flattened to that
     * ground level so it rests on a plateau; x must lie inside the terrain because ground[x] is
     * read before the clipped loop.
     */
    private void placeCannon(int nr, int x) {

        cannons[nr].x = x;
        cannons[nr].y = ground[cannons[nr].x] + 7;

        for (int i = -10; i < 10; i++)
            if (cannons[nr].x + i >= 0 && cannons[nr].x + i < width)
                ground[cannons[nr].x + i] = (short) (cannons[nr].y - 7);

    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setSize(int width, int grain) {
        this.width = width;
        this.grain = grain;
    }

    /**
     * Picks the starting wind within maxWind, then divides each generated height by 10 into ground
     * and clears hole and loose so no collapse is pending.
     */
    public void createRandomTerrain() {
       if (maxWind == 0)
         wind = 0;
       else
         wind = FP.intToFP(random.nextInt() % maxWind) / 10000;

      int[] heights = FractalGenerator.makeBrownianFractal(width, grain, 2559, random.nextLong());

        for (int i = 0; i < width; i++) {
            ground[i] = (short) (heights[i] / 10);
            hole[i] = 0;
            loose[i] = 0;
        }
    }

    /**
     * Each middle column gets the mean of ground[j-40 .. j+39], kept by a sliding sum that adds
     * one column and drops one per step; the first and last 40 columns copy the nearest
     * full-window mean. This needs a width of at least 80.
     */
    private void computeCamY(){
         // just a smoothened terrain therefore
        final int taps = 80, camShift = taps / 2;
        int sum = 0;
        for (int j = 0; j < taps; j++) sum += ground[j];
        for (int j = 0; j < camShift; j++) camY[j] = (short) (sum / taps);
        for (int j = camShift; j < width - camShift; j++) {
            camY[j] = (short) (sum / taps);
            sum += (- ground[j - camShift] + ground[j + camShift]);
        }
        for (int j = width - camShift; j < width; j++) {
            camY[j] = (short) (sum / taps);
        }
    }

/**
 * The order matters: the seed is set before the terrain so one seed reproduces ground and
 * placement, placement flattens ground before camY is computed, and then the caller blocks,
 * polling every 200 through delayer, until endRound or quit sets roundOver. It returns a cannon
 * index, DRAW or QUIT.
 */
public int playRound(long seed) {

        setSeed(seed);

        createRandomTerrain();

        for (int i = 0; i < numCannons; i++){
            cannons[i].reset();
            cannons[i].armor = armor;
        }

        placeCannons();

        computeCamY();

        active = 0;

        turnThread = new TurnThread();
        turnThread.start();

        roundOver = false;
        while (!roundOver) delayer.delay(200);

        turnThread.stop = true;
        return winner;
    }

    public void endRound(int winner) {
        roundOver = true;
        this.winner = winner;
    }

    /**
     * One turn step: with no live cannon the round is a draw, and a live active cannon that is the
     * only survivor wins. Otherwise a live active cannon plays and the step waits for its shots to
     * settle; dead cannons are skipped, yet wind still drifts and active still advances. Example:
     * with 3 cannons and only index 2 alive, turns 0 and 1 pass, then active 2 wins.
     */
    public void doTurn() {
        int countAlive = 0;
        for (int n = 0; n < numCannons; n++) {
           if (cannons[n].alive) countAlive++;
        }

        if (countAlive == 0) {
           endRound(DRAW);
           return;
        }
        if (cannons[active].alive) {
           if (countAlive == 1) {
              endRound(active);
              return;
           }

           cannons[active].doTurn();
           // The mode is switched back only by update() on the rendering side, so this wait ends
           // only while frames are being drawn.
           while (mode == MODE_TRACKSHOT || mode == MODE_TRACKHOLE)
              delayer.delay(100);
           delayer.delay(100);
        }

        // Wind moves by a random amount below FP.intToFP(windChange) / 10000 and is clamped to the
        // maxWind limit in the same units.
        if (windChange != 0){
            wind += FP.intToFP(random.nextInt() % windChange) / 10000;
            if (wind > FP.intToFP(maxWind)/10000) wind = FP.intToFP(maxWind)/10000;
            if (wind < -FP.intToFP(maxWind)/10000) wind = -FP.intToFP(maxWind)/10000;
        }
        active++;
        if (active == numCannons)
            active = 0;
    }
    /**
     * Stores FP.Div of gravity by 1000, both converted with FP.intToFP.
     */
    public void setGrav(int gravity) {
        grav = FP.Div(FP.intToFP(gravity), FP.intToFP(1000));
    }

    public void printTerrain() {
        for (int i = 0; i < width; i++)
            System.out.println(ground[i]);
    }

    /**
     * Toggles scale between 1 and 2, but only when half the terrain is at least the render width,
     * so the zoomed view still fits: width 1000 with renderWidth 240 toggles, renderWidth 600 does
     * not.
     */
    public void changeScale() {
        if ((width / 2) < renderWidth) return;
        scale++;
        if (scale == 3) scale = 1;
    }

    public Cannon[] getCannons() {
        return cannons;
    }

    /**
     * Predicts the landing column without touching the shot pool, using the same
     * move-then-accelerate order as updateShots but always applying gravity and wind. The step
     * count serves as the age, so cannons are ignored for the first 8 steps; leaving a side edge
     * returns 0 or width - 1.
     */
    public int traceShot (int sx, int sy, int xsp, int ysp) {
       int step = 0;

       while (!hits(FP.toInt(sx), FP.toInt(sy), step++)) {
          sx += xsp;
          sy += ysp;

          ysp -= grav;
          xsp += wind;

          if (sx < 0) return 0; // Hit left border
          if (sx >= FP.intToFP(width)) return width - 1; // Right border
       }

       return FP.toInt(sx);
    }

    /**
     * Advances each occupied slot by one step: move, apply gravity and wind by type, cache the
     * integer position and drop shots that leave the sides. Then it runs the type rules: age
     * counters, blast lifetimes, grenade fuses and bounces, shotgun splitting, and impact effects
     * for the rest.
     */
    private void updateShots() {
       for (int i = 0; i < numShots; i++) {
          Shot s = shots[i];
          if (s.type == SHOT_NONE) continue;

          s.x += s.xsp;
          s.y += s.ysp;
          if (gravAffects[s.type]) s.ysp -= grav;
          if (windAffects[s.type]) s.xsp += wind;

          s.ix = FP.toInt(s.x);
          s.iy = FP.toInt(s.y);

          if (s.ix < 0 || s.ix >= width) { removeShot(i); continue; }

          // The age is passed to hits, so these shots cannot hit a cannon during their first 8
          // steps; other types hand hits whatever val they carry.
          if (s.type == SHOT_PELLET || s.type == SHOT_SMALLBOMB || s.type == SHOT_CLUSTER)
              s.val++; // Age counter

          // Here val is a remaining lifetime; explode starts SHOT_EXPL at 9 * updateSkip - 1.
          if (s.type == SHOT_DEBRIS || s.type == SHOT_EXPL) {
              s.val--; // For explosion
              if (s.val == 0) { removeShot(i); continue; }
          }

          // A positive val is a fuse counting down; a negative val means no fuse until the first
          // bounce sets it to 150. The grenade goes off when the fuse reaches 0 or when |xsp| +
          // |ysp| falls below 12000, which happens once it has nearly stopped; a grenade bursts
          // like a cluster, a small grenade makes a small blast of radius 6 to 9 chosen by slot
          // index.
          if (s.type == SHOT_GRENADE || s.type == SHOT_SMALLGRENADE) {

             // s.val == timeout, s.val2 ignored
             if (s.val > 0) s.val--;
             if (s.val == 0 || Math.abs(s.xsp) + Math.abs(s.ysp) < 12000) {
                if (s.type == SHOT_GRENADE)
                  clusterExplode(s.ix, s.iy, s.owner);
                else
                  explode(s.ix, s.iy, null, 6 + i % 4, 50, s.owner);
                removeShot(i);
                continue;
             }

             // Hack to avoid "falling through" the ground
             boolean bounced = false;
             // Up to four times, if the next step would end at or below the ground, the speed is
             // rotated by the slope table entry, so a speed still pointing into the ground is
             // turned again. The slope is the height difference across plus or minus 1 column
             // times 4, or across plus or minus 2 columns times 2 when that is below 12, clamped
             // to 31: heights 100 and 103 give 12, heights 101 and 102 give 4 and trigger the
             // wider retry.
             for (int n = 0; n < 4; n++) {
                if (groundAt(FP.toInt(s.x + s.xsp)) >= FP.toInt(s.y + s.ysp)) {

                   bounced = true;

                   if (s.val < 0) s.val = 150;
                   int v =  (groundAt(s.ix + 1) - groundAt(s.ix - 1)) * 4;
                   if (Math.abs(v) < 12) v = (groundAt(s.ix + 2) - groundAt(s.ix - 2)) * 2;
                   if (v > 31) v = 31;
                   if (v < -31) v = -31;

                   int signum = 1;
                   if (v < 0) { v = -v; signum = -1; }

                   int sx = FP.Mul(slopeCos[v], s.xsp) - FP.Mul(slopeSin[v] * signum, s.ysp);
                   int sy = FP.Mul(slopeSin[v] * signum, s.xsp) - FP.Mul(slopeCos[v], s.ysp);
                   s.xsp = sx;
                   s.ysp = sy;
                }
             }

             // A third of the speed is lost once per step that bounced, however many of the four
             // rotations happened.
             if (bounced) {
                s.xsp = s.xsp * 2 / 3;
                s.ysp = s.ysp * 2 / 3;
             }
          }

          // The shotgun splits on its first step into 10 small bombs whose speeds add FP.intToFP(r
          // % 40) / 100 to each part; once the pool is full, fewer bombs appear.
          if (s.type == SHOT_SHOTGUN) {
             for (int n = 0; n < 10; n++) {
                addShot(s.x, s.y, s.xsp + FP.intToFP(random.nextInt() % 40) / 100,
                            s.ysp + FP.intToFP(random.nextInt() % 40) / 100,
                            SHOT_SMALLBOMB, 0, 0, s.owner);

             }
             removeShot(i);
             continue;
          }

         // Explosions and grenades explode out of ground
          if (s.type != SHOT_EXPL && s.type != SHOT_GRENADE && s.type != SHOT_SMALLGRENADE &&
              hits(s.ix, s.iy, s.val)) {
            // Impact effects: a pellet cuts the full crater for 500 damage; a grenade cluster does
            // the same and releases 16 small grenades with a fuse of 120; a small bomb makes no
            // crater, radius 6 to 9 and 50 damage; debris is just removed.
            if (s.type == SHOT_PELLET) explode(s.ix, s.iy, explosionProfile,
                                16, 500, s.owner);

            if (s.type == SHOT_GRENADECLUSTER) {
              explode(s.ix, s.iy, explosionProfile, 16, 500, s.owner);
              for (int n = 0; n < 16; n++)
                 addShot(s.x, s.y,
                      FP.intToFP(random.nextInt() % 200) / 100,
                      FP.intToFP(random.nextInt() % 200) / 100,
                      SHOT_SMALLGRENADE, 120, 0, s.owner);
            }

            if (s.type == SHOT_SMALLBOMB) explode(s.ix, s.iy, null, 6 + i % 4,
                      50, s.owner);

            if (s.type == SHOT_CLUSTER) clusterExplode(s.ix, s.iy, s.owner);

            if (s.type == SHOT_WALLRAISER){
               // The height comes from the centre column only, capped at 255, and all 11 columns
               // get it, so neighbours taller than h are lowered to it.
               short h = (short) Math.min((ground[s.ix] + 30), 255);
               for (int j = -5; j <= 5; j++) if (s.ix + j >= 0 && s.ix + j < width) ground[s.ix + j] = h;
            }
            removeShot(i);
          }
       }
    }

    // ground height at x, with x held inside the terrain
    private int groundAt(int x) {
       return ground[Math.min(Math.max(x, 0), width - 1)];
    }

    /**
     * Cuts the full crater for 100 damage, then throws 16 small bombs from the blast point, each
     * speed part being FP.intToFP(r % 200) / 100.
     */
    public void clusterExplode(int ix, int iy, Cannon owner) {
        explode(ix, iy, explosionProfile, 16, 100, owner);
        int x = FP.intToFP(ix);
        int y = FP.intToFP(iy);
        for (int n = 0; n < 16; n++) {
            addShot(x, y,
                    FP.intToFP(random.nextInt() % 200) / 100,
                    FP.intToFP(random.nextInt() % 200) / 100,
                    SHOT_SMALLBOMB, 0, 0, owner);
        }
    }

    /**
     * A point hits when the ground at its column is at or above it; from age 8 on, any live cannon
     * also counts inside the open box of plus or minus 7 columns and 5 rows, which is 13 by 9
     * cells. sx must be a valid column because ground is indexed directly.
     */
    public boolean hits (int sx, int sy, int age) {
       if (ground[sx] >= sy) return true;

       if (age >= 8) {
          for (int i = 0; i < numCannons; i++)
             if (cannons[i].alive &&
                 sx > cannons[i].x - 7 && sx < cannons[i].x + 7 &&
                 sy > cannons[i].y - 5 && sy < cannons[i].y + 5)
                return true;
       }

       return false;
    }

    /**
     * Every live cannon is notified, and damage falls with the distance beyond an 8-unit margin on
     * each axis: dist = (excess x + excess y + 6) / 6. Example: dx 20, dy 5 gives (12 + 0 + 6) / 6
     * = 3, chance 33, so damage 500 gives 165. Excess of 60 or more makes chance below 10 and no
     * damage. A SHOT_EXPL marker carrying the radius in val2 is then added for drawing, if a slot
     * is free.
     */
    private void explode(int sx, int sy, int[] profile, int radius, int damage, Cannon owner) {

       if (profile != null)
         carveCrater(sx, sy, profile);

       for (int i = 0; i < numCannons; i++) if (cannons[i].alive) {
          cannons[i].explosionNotify(sx, sy, owner);

          int dist = (Math.max(Math.abs(sx - cannons[i].x) - 8, 0)
                   +Math.max(Math.abs(sy - cannons[i].y) - 8, 0) + 6) / 6;

          int chance = 100 / dist;
          if (chance >= 10)
             cannons[i].hit(damage * chance / 100);
       }

       addShot(FP.intToFP(sx), FP.intToFP(sy), 0, 0, SHOT_EXPL,
                9 * updateSkip - 1, radius, owner);

    }

    /**
     * For each offset i, columns x-i and x+i drop to y - v (not below 0) when higher. If a
     * column's top was above the crater's upper edge y + v, the part above becomes a floating
     * slab: loose is its thickness and hole is the gap, which update() also counts down one frame
     * at a time. Example: ground 150, y 120, v 16 gives ground 104, loose 14, hole 32, and after
     * 32 frames ground becomes 118. Only columns below width - 1 are changed.
     */
    private void carveCrater(int x, int y, int[] profile) {

        for (int i = 0; i < profile.length; i++) {
            short v = (short) profile[i];

            if (x - i >= 0 && x - i < width - 1) {
                short newVal = (short) (y - v);
                if (newVal < 0) newVal = 0;
                if (ground[x - i] > newVal) {
                    if (ground[x - i] > y + v) {
                        loose[x - i] = (short) (ground[x - i] - (y + v));
                        hole[x - i] = (short) ((y + v) - newVal);
                    }
                    ground[x - i] = newVal;
                }
            }

            if (x + i >= 0 && x + i < width - 1) {
                short newVal = (short) (y - v);
                if (newVal < 0) newVal = 0;
                if (ground[x + i] > newVal) {
                    if (ground[x + i] > y + v) {
                        loose[x + i] = (short) (ground[x + i] - (y + v));
                        hole[x + i] = (short) ((y + v) - newVal);
                    }
                    ground[x + i] = newVal;
                }
            }

        }

    }

    /**
     * Takes the highest surface over columns x-8..x+7, counting the top of a floating slab where a
     * hole is pending, and adds the same 7 that placeCannon uses; with no column in range it
     * returns 7.
     */
    public int getTankHeight(int x) {
        int best = 0;
        for (int i = -8; i < 8; i++) {
            if (x + i >= 0 && x + i <= width) {
                if (hole[x + i] > 0) {
                    best = Math.max(ground[x + i] + hole[x + i] + loose[x + i],
                            best);
                } else
                    best = Math.max(ground[x + i], best);
            }
        }
        return best + 7;
    }

    public void resetControls() {
        rightOnce = false;
        right = false;
        leftOnce = false;
        left = false;
        downOnce = false;
        down = false;
        upOnce = false;
        up = false;
    }

    /**
     * Draws one frame and drives the simulation: it updates cannons, clears the screen, clips
     * below a 16-pixel top band, picks the camera by mode, advances shots, settles falling ground,
     * clamps the view, then draws cannons, ground, shots and the HUD. Any exception is caught and
     * logged with the phase label of the last step reached.
     */
    public void update(Graphics g, boolean freeView) {
      String phase = "";
      try{
        final int fogOffset = 16;
        int viewX, viewY, viewRight, viewBottom;

        for (int i = 0; i < numCannons; i++) if (cannons[i].alive) {
           cannons[i].update();
        }

        g.setColor(0, 0, 48);
        g.fillRect(0, 0, renderWidth, renderHeight);

        g.setClip(0, fogOffset, renderWidth, renderHeight - fogOffset);

        // Update camera position

        if (mode == MODE_TRACKSHOT) {
           // With no shots left the mode becomes MODE_WAIT, which ends the turn's wait unless
           // falling ground moves it to MODE_TRACKHOLE below.
           if (activeShots == 0) {
              mode = MODE_WAIT;
           } else {
              int x = 0;
              // The camera follows the first occupied slot.
              for (x = 0; x < numShots; x++)
                if (shots[x].type != SHOT_NONE)
                  break;
              if (!freeView) {
                renderCX = shots[x].ix;

                if (trackMode == TRACK_MIXED) {
                  renderCY = shots[x].iy;
                  if (renderCY > camY[renderCX] + 80)
                    renderCY = camY[renderCX] + 80;
                }

                else if (trackMode == TRACK_GROUND)
                  renderCY = camY[renderCX] + 30;

                else // SHOT
                  renderCY = shots[x].iy;
              }

           // Shots move only while tracking, updateSkip steps per frame, so the frame rate sets
           // the simulation speed.
           for (int i = 0; i < updateSkip; i++) updateShots();
          }
        }

        if (mode == MODE_LOCALAIM && !freeView) {
           renderCX = cannons[active].x;
           renderCY = cannons[active].y + 30;
        }

        // The free view moves 10 * scale per frame, kept inside the terrain horizontally and
        // within heights 0..285; up raises Y because world heights grow upward on screen.
        // Otherwise the free centre follows the camera, so entering free view starts where the
        // camera was.
        if (freeView) {
           renderCX = freeViewCX;
           renderCY = freeViewCY;
          if (left || leftOnce) {
             freeViewCX -= 10 * scale;
             if (freeViewCX < 0 + renderW2 * scale) freeViewCX = 0 + renderW2 * scale;
             leftOnce = false;
          }

          if (right || rightOnce) {
             freeViewCX += 10 * scale;
             if (freeViewCX >= width - renderW2 * scale) freeViewCX = width - renderW2 * scale - 1;
             rightOnce = false;
          }

          if (up || upOnce) {
             freeViewCY += 10 * scale;
             if (freeViewCY > 285) freeViewCY = 285;
             upOnce = false;
          }
          if (down || downOnce) {
             freeViewCY -= 10 * scale;
             if (freeViewCY < 0) freeViewCY = 0;
             downOnce = false;
          }
        } else {
           freeViewCX = renderCX;
           freeViewCY = renderCY;
        }

        // Each column with a pending hole counts down one frame; at zero its slab lands on the
        // ground, capped at 255. boomMin and boomMax record the span still falling.
        int boomMin = width, boomMax = 0;

        for (int x = 0; x < width; x++) {
           if (hole[x] != 0) {
              if (x < boomMin) boomMin = x;
              if (x > boomMax) boomMax = x;
              hole[x]--;
              if (hole[x] == 0) {
                 ground[x] += loose[x];
                 if (ground[x] > 255)
                    ground[x] = 255;
              }
          }
        }

        // Only a span of more than one column moves the camera to its middle; MODE_WAIT becomes
        // MODE_TRACKHOLE so doTurn keeps waiting, and when the span is gone camY is recomputed for
        // the changed ground before MODE_WAIT returns.
        if (boomMin < boomMax) {
           renderCX = (boomMin + boomMax) / 2;
           renderCY = camY[renderCX] + 30;
           if (mode == MODE_WAIT)
              mode = MODE_TRACKHOLE;

        } else {
           if (mode == MODE_TRACKHOLE) {
              computeCamY();
              mode = MODE_WAIT;
           }
        }

        // viewX is the leftmost world column shown and viewY the lowest height. Example: width
        // 1000, renderWidth 240, scale 2 and renderCX 950 give viewX 710, and since 710 + 480
        // reaches 1000 it becomes 1000 - 480 - 1 = 519.
        viewX = renderCX - renderW2 * scale;
        viewY = renderCY - renderH2 * scale;

        if (viewX < 0) viewX = 0;
        if (viewY < 0) viewY = 0;
        if (viewX + renderWidth * scale >= width)
           viewX = width - renderWidth * scale - 1;

        viewRight = viewX + renderWidth * scale;
        viewBottom = viewY + renderHeight * scale - fogOffset;

        phase = "Updating cannons";
        for (int i = 0; i < numCannons; i++) {
          phase = "Updating cannon " + i + ": " + cannons[i];
          // Screen y flips world height: iy = renderHeight - (y - viewY) / scale.
          if (cannons[i].alive && cannons[i].x > viewX && cannons[i].x < viewRight) {
             int ix = (cannons[i].x - viewX) / scale;
             int iy = renderHeight - (cannons[i].y - viewY) / scale;
             int sx = FP.sinTab[cannons[i].getTrueAngle()];
             int sy = FP.cosTab[cannons[i].getTrueAngle()];

              // Cannon energy bar
              g.setColor(120, 120, 120);
              g.drawRect(ix-9, iy-18, 17, 4);
              g.setColor(0, 255, 0);
              // The bar width is hits * 16 / 1000, so 500 hits fill 8 of 16 pixels.
              g.fillRect(ix-8, iy-17, cannons[i].hits*16/1000, 3);
              g.drawImage(cannons[i].getImage(), ix, iy, Graphics.HCENTER | Graphics.VCENTER);
              g.setColor(cannons[i].red, cannons[i].green, cannons[i].blue);
              g.drawLine(ix, iy - 4 / scale, ix + FP.toInt(sx * 14/scale),
                               iy - 4 / scale - FP.toInt(sy * 14/scale));
              g.drawString(cannons[i].name, ix, iy - 20, Graphics.BASELINE | Graphics.HCENTER);

              // The active aiming cannon gets a blue ring 80 units along the barrel and a red ring
              // at 20 + power * 50 / 1000 units: power 600 puts it at 50 when scale is 1.
              if (mode == MODE_LOCALAIM && i == active) {
                 g.setColor(0, 100, 255);
                 // make stuff smaller as zoom out level sets in
                 g.drawArc(ix - 4 / scale + FP.toInt(FP.Mul(sx, FP.intToFP(80/scale))),
                        iy - 8 / scale - FP.toInt(FP.Mul(sy, FP.intToFP(80/scale))), 8/scale, 8/scale, 0, 360);
                 g.setColor(255, 100, 100);
                 g.drawArc(ix - 3 / scale + FP.toInt(FP.Mul(sx, FP.intToFP(20/scale + cannons[i].power * 50 / 1000 / scale))),
                         iy - 7 / scale - FP.toInt(FP.Mul(sy, FP.intToFP(20/scale + cannons[i].power * 50 / 1000 / scale))),
                          6 / scale, 6 / scale, 0, 360);
              }
           }

        }

        phase = "Rendering terrain";
        // Draw the ground
        g.setColor(60, 80, 160);
        // Each screen column samples world column x * scale + viewX, fills from the ground down,
        // and draws a pending slab between hole and hole + loose above the ground.
        for (int x = 0; x < renderWidth; x++) {
           int xx = x * scale + viewX;
           g.drawLine(x, renderHeight - (ground[xx] - viewY) / scale,
                         x, renderHeight);
           if (hole[xx] != 0)
              g.drawLine(x, renderHeight - (ground[xx] + hole[xx] + loose[xx] - viewY) / scale,
                            x, renderHeight - (ground[xx] + hole[xx] - viewY) / scale);
        }

        phase = "Updating shots";
        // Draw the shots
        for (int i = 0; i < numShots; i++) if (shots[i].type != SHOT_NONE) {
           Shot s = shots[i];
           phase = "s1";
           // Shots beyond 16 units outside the view sides or below the view are skipped; shots
           // above viewBottom are drawn as an arrow in the top band instead.
           if (s.ix < viewX - 16 || s.ix >= viewRight + 16) continue;
           if (s.iy < viewY - 16) continue;
           int ix = (s.ix - viewX) / scale;
           int iy = (s.iy - viewBottom) / scale;
           phase = "s2";
           if (s.iy < viewBottom) {
              if (s.type == SHOT_EXPL) {
                 phase = "s3";
                 // val / updateSkip maps the remaining lifetime onto colour steps 0..8; the radius
                 // val2 is in pixels and is not divided by scale.
                 int expStep = s.val / updateSkip;
                 phase = "s3: " + expStep;
                 g.setColor(expR[expStep],
                            expG[expStep],
                            expB[expStep]);
                 g.fillArc(ix - s.val2, renderHeight - (s.iy - viewY) / scale - s.val2, s.val2 * 2, s.val2 * 2,
                                0, 360);
              } else if (s.type == SHOT_SMALLBOMB) {
                 phase = "s4";
                 g.setColor(255, 255, 255);
                 g.drawLine(ix, renderHeight - (s.iy - viewY) / scale,
                               ix, renderHeight - (s.iy - viewY) / scale);
              } else if (s.type == SHOT_SMALLGRENADE) {
                 g.setColor(255, 200, 100);
                 g.drawLine(ix, renderHeight - (s.iy - viewY) / scale,
                               ix, renderHeight - (s.iy - viewY) / scale);
              } else if (s.type == SHOT_WALLRAISER) {
                g.setColor(100, 200, 100);
                g.fillArc(ix - 2, renderHeight - (s.iy - viewY) / scale - 2, 4, 4, 0, 360);
              } else {
                g.setColor(255, 255, 255);
                g.fillArc(ix - 2, renderHeight - (s.iy - viewY) / scale - 2, 4, 4, 0, 360);
              }
           } else {
              // The arrow shaft ends at 26 + iy / 10, so it grows with the shot's height above the
              // view: 100 units above at scale 1 ends at 36.
              phase = "s5";
              g.setColor(255, 255, 255);
              g.drawLine(ix, fogOffset, ix, 26 + iy / 10);
              g.drawLine(ix - 3, 26 + iy / 10, ix + 3, 26 + iy / 10);
              g.drawLine(ix - 3, 26, ix + 3, 26);
              g.drawLine(ix, fogOffset, ix - 3, fogOffset + 4);
              g.drawLine(ix, fogOffset, ix + 3, fogOffset + 4);
           }
        }

        // The clip is reset so the HUD can draw over the top band.
        g.setClip(0, 0, renderWidth, renderHeight);
        // Text and info
        g.setColor(255, 255, 255);
        g.drawString(cannons[active].name, 2, 0, Graphics.TOP|Graphics.LEFT);

        if (mode == MODE_LOCALAIM && gs.lpc != null) {
           LocalPlayerCannon lpc = gs.lpc;

           g.setColor(160, 200, 255);
           String s = "Ang:"+Integer.toString(lpc.angle) +" Pow:"+Integer.toString(lpc.power);
           byte m = lpc.mode;
           if (m==LocalPlayerCannon.MODE_FINETUNE) s += " Fine";
           if (m==LocalPlayerCannon.MODE_EFINETUNE) s += " ExFine";
           g.drawString(s, 2, 16, Graphics.TOP|Graphics.LEFT);

           // A shot count of -1 is shown as "inf".
           g.drawString(": " + (lpc.getShotsLeft() != -1 ? Integer.toString(lpc.getShotsLeft()):"inf"),
                              renderWidth - 16, 0, Graphics.TOP | Graphics.RIGHT);

           g.drawImage(weaponImages[weaponImageMapping[lpc.getSelectedWeapon()]],
                               renderWidth, 0, Graphics.TOP | Graphics.RIGHT);
        }

        g.setColor(255,255,255);
        String  s = "";
        if (freeView) s += "F";
        if (gs.moveView) s += " M";
        if (scale != 1) s += " X"+scale;

        g.drawString(s, 2, 32, Graphics.TOP|Graphics.LEFT);

        // Wind indicator
        int ix1 = renderWidth - 30,
            ix2 = renderWidth - 30 + FP.toInt(wind * 1000);
        // The wind arrow starts 30 pixels from the right edge, runs FP.toInt(wind * 1000) pixels,
        // and its head points the way the wind's sign points.
        int iy = 22;

       g.drawLine(ix1, iy, ix2, iy);
        if (wind > 0) {
           g.drawLine(ix2, iy, ix2 - 4, iy - 4);
           g.drawLine(ix2, iy, ix2 - 4, iy + 4);
        }
        if (wind < 0) {
           g.drawLine(ix2, iy, ix2 + 4, iy - 4);
           g.drawLine(ix2, iy, ix2 + 4, iy + 4);
        }

      } catch (Exception e){
           System.out.println("Exception at update(), phase = " + phase);
           e.printStackTrace();
      }
    }

    /**
     * Only raises the flag; the thread stops after finishing its current doTurn, since stop is
     * checked between turns.
     */
    public void cleanUp() {
        if (turnThread != null) turnThread.stop = true;
    }

    /**
     * Runs doTurn at least once and then repeatedly until stop is set; stop is volatile so a flag
     * written by another thread is seen.
     */
    private class TurnThread extends Thread {
        volatile boolean stop;

        public TurnThread() {
            stop = false;
        }

        public void run() {
            do {
                doTurn();
            } while (!stop);
        }
    }

    /**
     * One reusable projectile slot; SHOT_NONE marks it free. val is an age for pellets, small
     * bombs and clusters, a lifetime for debris and explosions, and a fuse for grenades, while
     * val2 holds an explosion's drawn radius.
     */
    public class Shot {

        int x, y, xsp, ysp; // FP representation of position and speed
        int ix, iy; // int representation of position

        byte type;
        int val, val2; // value (method of use depends on type)
        Cannon owner;
    }
}
