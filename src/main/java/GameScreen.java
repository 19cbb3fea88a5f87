/*
 * Runs the game's screens as one full-screen canvas driven by a state byte: the splash menu, setup
 * lists, player forms, instructions, play, popups and the round-over and game-over pages. A timer
 * asks for a repaint every 100 ms, and paint draws the picture for the current state into an
 * off-screen image. Game logic in GameManager calls the blocking methods (getGameOptions,
 * startPlayerSetup, choice, showRoundOver, showGameOver). Those methods poll the volatile flags
 * setupDone or advanceRequested every 100 ms, and the key handlers and commandAction set those
 * flags. During play, key presses only set direction and action flags on the LocalPlayerCannon or
 * on Terrain, which those objects read on their own.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class GameScreen extends Canvas implements CommandListener
{
    /**
     * UI strings are looked up by position. initialize swaps in a whole loaded array when one is
     * available, so a loaded array must keep the same index order. Field initializers below read
     * these defaults first, and initialize fills those arrays again after loading.
     */
    public String[] Texts=new String[]{"PLAY", "OK", "RESUME", "Your name", "ADD PLAYER", "INSTRUCTIONS", "SETTINGS", "QUIT", "Players", "Enter name", "Rounds", "Terrain Size", "Terrain Slope", "Max Wind", "Wind Change", "Gravity", "Tank Armor", "Player Type", "Human", "AI/computer opponent", "Clueless", "Novice", "Medium", "Expert", "Unearthly", "The round was a draw", "Round winner: ", "The objective of the game is to blow away all the other cannons. ", "A game round ends when only one tank or none remain. ", "Use the up/down keys to turn the barrel of your cannon and the left/right keys to adjust firing power. ", "Press fire to shoot. ", "Different shell types can be selected with the key [3]. ", "You can toggle fine-tune modes by pressing [9]", "Press [7] to toggle zoom. ", "Note that zooming may not be possible on small maps", "Press [1] to enter Free View mode, in which the viewing window does not track the game action. ", "In Free View mode, pressing [2] will toggle between cannon control and view window positioning. ", "Note that the view window will not move unless you move it or leave Free View Mode", "Watch the wind speed indicated by the arrow on the upper right. ", "Wind affects shell trajectories. ", "By setting Max Wind to 0 in game options you can disable wind. ", "Setting Wind Change to 0 will ensure constant wind during a game round", "GAME OVER", "Rounds won: ", "Press any key", "Fire", "BACK", "CHANGE", "ABOUT"};
    /**
     * Current screen. keyPressed, keyReleased, commandAction and paint all branch on it, so each
     * show method must set it before its screen can react to input.
     */
    private static final byte STATE_MENU=0;
    private static final byte STATE_SETUP=1;
    private static final byte STATE_ADD_PLAYER=2;
    private static final byte STATE_PLAY=3;
    private static final byte STATE_ROUND_OVER=4;
    private static final byte STATE_REMOTE_MENU=5;
    private static final byte STATE_PLAYER_SETUP=6;
    private static final byte STATE_CHOICE=7;
    private static final byte STATE_POPUP=8;
    private static final byte STATE_SETUP_OPTION=9;
    private static final byte STATE_INSTRUCTIONS=10;
    private static final byte STATE_GAME_OVER=11;
    private static final byte OPTION_0=0;
    private static final byte OPTION_1=1;
    private static final byte OPTION_2=2;
    private static final byte OPTION_3=3;
    private static final byte OPTION_4=4;
    private static final byte OPTION_5=5;
    private static final byte OPTION_6=6;
    private static final byte OPTION_7=7;
    private static final byte FLAG_0=0;
    private static final byte FLAG_1=1;
    /**
     * Set by setPlayers. It may hold null slots, which showPlayerSetup and drawPlayerNames skip.
     */
    private Cannon players[];
    private Cannon pendingCannon;
    private Cannon roundWinner;
    private Command backCommand;
    private Command quitCommand;
    private Command okCommand;
    private Command playCommand;
    private Command settingsCommand;
    private Command instructionsCommand;
    private Command changeCommand;
    private Command startCommand;
    private Command addPlayerCommand;
    private Command aboutCommand;
    private int width;
    private int height;
    private int addPlayerId;
    private Image backBuffer;
    private Image splashImage;
    private Graphics bufferGraphics;
    public LocalPlayerCannon lpc;
    private Timer frameTimer;
    private Terrain terrain;
    private Delayer delayer;
    private GameManager gameManager;
    private String choices[];
    private String choiceTitle;
    private String popupText;
    private int resultOptions[];
    /**
     * Set on the UI side by Start, OK, Back or the setup confirm row. It releases the polling
     * loops in getGameOptions and startPlayerSetup. It is volatile because a different thread
     * reads it.
     */
    private volatile boolean setupDone;
    private volatile boolean spareFlag1;
    private boolean spareFlag2=false;
    /**
     * Released by a key or command so that showRoundOver, showGameOver and choice return.
     * startPlayerSetup also uses it as its result: it sets the flag to true first, and only Back
     * on the player list clears it.
     */
    private volatile boolean advanceRequested;
    private byte state;
    /**
     * Screen to go back to. showPopup saves it for hidePopup to restore, and choice saves it for
     * restoreState.
     */
    private byte previousState;
    /**
     * When freeViewMode is on, Terrain is told to stop tracking the action. moveView picks whether
     * the arrow keys steer the view or the cannon.
     */
    private boolean freeViewMode;
    public boolean moveView;
    private int spareInt1;
    private int spareInt2;
    private int spareInt3;
    private int colorIndex=0;
    /**
     * Cursor row shared by every canvas-drawn menu. The menu and list handlers wrap it within
     * 0..itemCount-1, and handleChoiceKey clamps it instead.
     */
    private int selection;
    private int itemCount;
    private int spareInt4=32;
    /**
     * Top of popup text in pixels. drawChoice and drawPlayerNames replace it for their own layout
     * and restore it before returning.
     */
    private int yOffset=32;
    /**
     * One cursor per option row, each an index into the matching rows of optionValues and
     * optionLabels. getGameOptions resets them to defaultOptionIndices on every call.
     */
    private int optionIndices[]=new int[7];
    /**
     * Rows follow optionTitles: rounds, terrain size, terrain slope, max wind, wind change,
     * gravity, tank armor. Each row lists the values the player can cycle through.
     */
    private int optionValues[][]=new int[][] {
        {
            1, 3, 5, 8, 10, 15, 20, 25, 30
        }, {
            200, 240, 320, 500, 750, 1000
        }, {
            20, 40, 60, 80, 100, 120, 140, 160, 180, 200
        }, {
            0, 20, 50, 80, 120, 150, 200, 250
        }, {
            0, 20, 40, 60, 80, 100
        }, {
            25, 40, 50, 65, 75, 100
        }, {
            30, 50, 100, 150, 200, 300, 500
        }
    };
    /**
     * Display text for optionValues, one entry per value, so each row must have the same length as
     * its value row. showSetupOption lists these labels, and the chosen list index is stored
     * straight into optionIndices and later used on optionValues.
     */
    private String optionLabels[][]=new String[][] {
        {
            "1", "3", "5", "8", "10", "15", "20", "25", "30"
        }, {
            "200", "240", "320", "500", "750", "1000"
        }, {
            "20", "40", "60", "80", "100", "120", "140", "160", "180", "200"
        }, {
            "0", "20", "50", "80", "120", "150", "200", "250"
        }, {
            "0", "20", "40", "60", "80", "100"
        }, {
            "25", "40", "50", "65", "75", "100"
        }, {
            "30", "50", "100", "150", "200", "300", "500"
        }
    };
    /**
     * Used by handleAddPlayerKey. Slot 0 is the player kind (0 is human, 1 is AI) and slot 1 is
     * the AI level. Each slot wraps below its setupMaxValues bound.
     */
    private int setupChoices[]=new int[10];
    private String playerTypeLabels[]=new String[] {
        Texts[18], Texts[19]
    };
    private int spareTable[][]=new int[][] {
        {
            200, 100, 100
        }, {
            100, 200, 100
        }, {
            100, 100, 200
        }, {
            200, 200, 100
        }
    };
    /**
     * Exclusive upper bound per setupChoices slot. For example, the kind slot cycles 0, 1, 0 and
     * the level slot cycles 0..5.
     */
    private int setupMaxValues[]=new int[] {
        2, 6, 6
    };
    /**
     * Starting index per option row. For example, row 1 at index 3 gives a terrain size of 500,
     * and row 0 at index 0 gives 1 round.
     */
    private int defaultOptionIndices[]=new int[] {
        0, 3, 4, 6, 2, 2, 2
    };
    /**
     * Built in the order setGameOptions writes: terrain size, slope, max wind, wind change,
     * gravity, armor, and rounds last. With the defaults this gives {500, 100, 200, 40, 50, 100,
     * 1}.
     */
    private int defaultOptions[]=new int[] {
        optionValues[1][defaultOptionIndices[1]], optionValues[2][defaultOptionIndices[2]], optionValues[3][defaultOptionIndices[3]], optionValues[4][defaultOptionIndices[4]], optionValues[5][defaultOptionIndices[5]], optionValues[6][defaultOptionIndices[6]], optionValues[0][defaultOptionIndices[0]]
    };
    private Form playerForm;
    private Form instructionsForm;
    private Form aboutForm;
    private List setupList;
    private Alert alert;
    /**
     * Titles for the seven option rows, in optionValues row order. initialize refills them from
     * the loaded Texts.
     */
    private String optionTitles[]=new String[] {
        Texts[10], Texts[11], Texts[12], Texts[13], Texts[14], Texts[15], Texts[16]
    };
    int currentSetupOption;
    ChoiceGroup playerTypeChoice;
    TextField nameField;
    /**
     * Index 0 is a human player. Indexes 1..5 are AI players at increasing levels. commandAction
     * subtracts 1 from the selected index to get the AI level 0..4.
     */
    String playerTypeSelections[]=new String[] {
        Texts[18], (new StringBuffer()) .append(Texts[19]) .append(" - ") .append(Texts[20]) .toString(), (new StringBuffer()) .append(Texts[19]) .append(" - ") .append(Texts[21]) .toString(), (new StringBuffer()) .append(Texts[19]) .append(" - ") .append(Texts[22]) .toString(), (new StringBuffer()) .append(Texts[19]) .append(" - ") .append(Texts[23]) .toString(), (new StringBuffer()) .append(Texts[19]) .append(" - ") .append(Texts[24]) .toString()
    };
    /**
     * Sets up listener and full-screen mode and then builds everything. Any exception from
     * initialize is only printed, so construction always completes.
     */
    public GameScreen
    (
    )
    {
        setCommandListener(this);
        setFullScreenMode(true);
        try
        {
            initialize();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
     /**
      * Loads strings first, because every command, form and label built afterwards takes its text
      * from Texts. Terrain is created before GameManager, which receives it. showMenu comes last
      * because it attaches the commands created here.
      */
     private void initialize
    (
    )	throws
    Exception
    {
        try
        {
            LanguageLoader loader = new LanguageLoader();
            // A null result keeps the built-in English strings.
            String loadedTexts[] = loader.ReadLangFile(49);
            if (loadedTexts != null)
            {
                Texts = loadedTexts;
            }
            // These arrays were filled from the default strings when the fields were initialized.
            // They are rebuilt here so that they use the loaded language.
            playerTypeSelections[0] = Texts[18];
            playerTypeSelections[1] = (new StringBuffer()) .append(Texts[19]) .append(" - ") .append(Texts[20]) .toString();
            playerTypeSelections[2] = (new StringBuffer()) .append(Texts[19]) .append(" - ") .append(Texts[21]) .toString();
            playerTypeSelections[3] = (new StringBuffer()) .append(Texts[19]) .append(" - ") .append(Texts[22]) .toString();
            playerTypeSelections[4] = (new StringBuffer()) .append(Texts[19]) .append(" - ") .append(Texts[23]) .toString();
            playerTypeSelections[5] = (new StringBuffer()) .append(Texts[19]) .append(" - ") .append(Texts[24]) .toString();
            optionTitles[0] = Texts[10];
            optionTitles[1] = Texts[11];
            optionTitles[2] = Texts[12];
            optionTitles[3] = Texts[13];
            optionTitles[4] = Texts[14];
            optionTitles[5] = Texts[15];
            optionTitles[6] = Texts[16];
            playerTypeLabels[0] = Texts[18];
            playerTypeLabels[1] = Texts[19];
            // First repaint is immediate, then one every 100 ms on the timer's own thread, for the
            // whole life of the screen.
            frameTimer = new Timer();
            frameTimer.schedule
            (
            	new GameScreen.FrameUpdateTask
         	    (
         	    ) ,
            	0, 
            	100
            );
            splashImage = Cannons.getImage("splash");
            delayer = new Delayer();
            // Only quitCommand has type STOP, which commandAction checks before anything else. The
            // priorities order the commands within each screen's menu.
            quitCommand = new Command(Texts[7], Command.STOP, 10);
            backCommand = new Command(Texts[46], Command.BACK, 1);
            okCommand = new Command(Texts[1], Command.OK, 1);
            playCommand = new Command(Texts[0], Command.SCREEN, 2);
            settingsCommand = new Command(Texts[6], Command.SCREEN, 3);
            instructionsCommand = new Command(Texts[5], Command.SCREEN, 4);
            changeCommand = new Command(Texts[47], Command.ITEM, 1);
            startCommand = new Command(Texts[0], Command.SCREEN, 4);
            addPlayerCommand = new Command(Texts[4], Command.SCREEN, 5);
            aboutCommand = new Command(Texts[48], Command.SCREEN, 6);
            aboutForm = new Form(Texts[48]);
            aboutForm.append((new StringBuffer()) .append("Version:\n 1.10.22\n").append("Copyright:\n Example Studio") .toString());
            aboutForm.addCommand(backCommand);
            aboutForm.setCommandListener(this);
            // GameManager receives the defaults at once, so a game can start without the settings
            // screen ever being opened.
            terrain = new Terrain(this, 10);
            gameManager = new GameManager(this, terrain);
            gameManager.setOptions(defaultOptions);
            playerForm = new Form("");
            setupList = new List("", Choice.IMPLICIT);
            instructionsForm = new Form(Texts[5]);
            instructionsForm.append((new StringBuffer()) .append(Texts[27]) .append(Texts[28]) .append("\n") .toString());
            instructionsForm.append((new StringBuffer()) .append(Texts[29]) .append(Texts[30]) .append("\n") .toString());
            instructionsForm.append((new StringBuffer()) .append(Texts[31]) .append(Texts[32]) .append("\n") .toString());
            instructionsForm.append((new StringBuffer()) .append(Texts[33]) .append(Texts[34]) .append(Texts[35]) .append("\n") .toString());
            instructionsForm.append((new StringBuffer()) .append(Texts[36]) .append(Texts[37]) .append(Texts[38]) .append("\n") .toString());
            instructionsForm.append((new StringBuffer()) .append(Texts[39]) .append(Texts[40]) .append(Texts[41]) .append("\n") .toString());
            // Built from playerTypeSelections after the refill above, so its entries show the
            // loaded text.
            playerTypeChoice = new ChoiceGroup(Texts[17], Choice.EXCLUSIVE, playerTypeSelections, null);
            // Player names are limited to 10 characters of any kind.
            nameField = new TextField(Texts[3], "", 10, TextField.ANY);
            showMenu();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
     /**
      * Blocks the calling thread while the setup list is shown, polling setupDone every 100 ms. It
      * then turns the chosen indexes into values. Every call starts again from the defaults rather
      * than from the last choices. If Back was pressed, resultOptions was cleared, so
      * setGameOptions throws; the catch then makes this method return null.
      */
     public int[] getGameOptions
    (
    )
    {
        try
        {
            resultOptions = new int[7];
            for(int i = 0; i < optionIndices.length; i++)
            {
                optionIndices[i] = defaultOptionIndices[i];
            }
            for(showSetup(); !setupDone;)
            {
                delayer.delay(100);
            }
            // The arguments are passed in the parameter order of setGameOptions, which reorders
            // them into resultOptions.
            setGameOptions(optionValues[0][optionIndices[0]], optionValues[1][optionIndices[1]], optionValues[2][optionIndices[2]], optionValues[3][optionIndices[3]], optionValues[4][optionIndices[4]], optionValues[5][optionIndices[5]], optionValues[6][optionIndices[6]]);
            return resultOptions;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }
     // The round count is stored last in the result array.
     public void setGameOptions
    (
    	int rounds,
    	int terrainSize,
    	int terrainSlope,
    	int maxWind,
    	int windChange,
    	int gravity,
    	int tankArmor
    )
    {
        // Requires resultOptions to be allocated already. The layout matches defaultOptions, which
        // GameManager.setOptions receives.
        resultOptions[0] = terrainSize;
        resultOptions[1] = terrainSlope;
        resultOptions[2] = maxWind;
        resultOptions[3] = windChange;
        resultOptions[4] = gravity;
        resultOptions[5] = tankArmor;
        resultOptions[6] = rounds;
    }
     /**
      * An id of 0 leaves the current screen as it is. Otherwise the form is rebuilt with the name
      * field and the player-type choice, and the state switch routes OK to the add-player branch
      * of commandAction.
      */
     public void showAddPlayer
    (
    	int addPlayerId
    )
    {
        try
        {
            if(addPlayerId == 0)
            {
                return;
            }
            clearPlayerForm();
            this.addPlayerId = addPlayerId;
            state = STATE_ADD_PLAYER;
            nameField.setLabel(Texts[3]);
            try
            {
                // Empties any name left over from the last player. Failures here are ignored so
                // the form is still shown.
                nameField.delete(0, nameField.size());
            }
            catch(Exception exception) { }
            playerForm.append(nameField);
            playerForm.append(playerTypeChoice);
           playerForm.addCommand(okCommand);
           playerForm.setCommandListener(this);
            Cannons.instance.setDisplayable(playerForm);
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
    }
     /**
      * Switching state to STATE_INSTRUCTIONS makes OK on this form return to the menu through
      * commandAction.
      */
     public void showInstructions
    (
    )
    {
       instructionsForm.addCommand(okCommand);
        state = STATE_INSTRUCTIONS;
       instructionsForm.setCommandListener(this);
        Cannons.instance.setDisplayable(instructionsForm);
    }
     /**
      * State is not changed. This form is reached from the menu, where the state is STATE_MENU, so
      * Back lands in the default branch of commandAction's Back switch, which calls showMenu.
      */
     public void showAbout
    (
    )
    {
        Cannons.instance.setDisplayable(aboutForm);
    }
     /**
      * Swaps the canvas over to the menu command set. Under MIDP, removing a command the canvas
      * does not hold is ignored, so this is fine from any earlier screen.
      */
     public void showMenu
    (
    )
    {
        state = STATE_MENU;
        removeCommand(okCommand);
        removeCommand(backCommand);
        addCommand(quitCommand);
        addCommand(playCommand);
        addCommand(settingsCommand);
        addCommand(instructionsCommand);
        addCommand(aboutCommand);
        Cannons.instance.setDisplayable(this);
    }
     /**
      * previousState is saved only when a popup is not already up. A second popup therefore still
      * returns to the screen that was there before the first one. Any key press calls hidePopup.
      */
     public void showPopup
    (
    	String popupText
    )
    {
        if(state != STATE_POPUP)
        {
            previousState = state;
        }
        state = STATE_POPUP;
        this.popupText = popupText;
    }
     public void hidePopup
    (
    )
    {
        state = previousState;
    }
     /**
      * Blocks until a key press in STATE_ROUND_OVER sets advanceRequested. Meanwhile paint shows
      * the winner, or the draw message when roundWinner is null.
      */
     public void showRoundOver
    (
    	Cannon roundWinner
    )
    {
        state = STATE_ROUND_OVER;
        this.roundWinner = roundWinner;
        advanceRequested = false;
        while(!advanceRequested)
        {
            delayer.delay(100);
        }
    }
     /**
      * Blocks in the same way as showRoundOver, while paint draws the win totals from gameManager.
      */
     public void showGameOver
    (
    )
    {
        state = STATE_GAME_OVER;
        advanceRequested = false;
        while(!advanceRequested)
        {
            delayer.delay(100);
        }
    }
     /**
      * Blocks until FIRE in handleChoiceKey, then returns the chosen index. It returns 0 if an
      * exception is caught. With restoreState false, the state is left at STATE_CHOICE for the
      * caller to replace.
      */
     public int choice
    (
    	String choices[],
    	String choiceTitle,
    	boolean restoreState
    )
    {
        try
        {
            this.choiceTitle = choiceTitle;
            selection = 0;
            previousState = state;
            state = STATE_CHOICE;
            this.choices = choices;
            advanceRequested = false;
            while(!advanceRequested)
            {
                delayer.delay(100);
            }
            if(restoreState)
            {
                state = previousState;
            }
            return selection;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return 0;
    }
     public void showStringInput
    (
    	String title,
    	int maxLength
    )
    {
    }
     /**
      * Shows one row per option in the form "title label". The rows are appended in option order,
      * so a row index is also the option index that changeCommand passes to showSetupOption.
      */
     public void showSetup
    (
    )
    {
        try
        {
            state = STATE_SETUP;
            setupDone = false;
            setupList.setTitle(Texts[6]);
            // Starts from an empty list with no commands, so only OK and Change are attached.
            clearSetupList();
            for(int i = 0; i < 7; i++)
            {
                setupList.append((new StringBuffer()) .append(optionTitles[i]) .append(" ") .append(optionLabels[i][optionIndices[i]]) .toString(), null);
            }
            setupList.setCommandListener(this);
            setupList.addCommand(okCommand);
            setupList.addCommand(changeCommand);
            Cannons.instance.setDisplayable(setupList);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
     /**
      * Lists every label of one option. The list index picked with OK is stored as that option's
      * index, and the setup list is shown again.
      */
     private void showSetupOption
    (
    	int currentSetupOption
    )
    {
        try
        {
            state = STATE_SETUP_OPTION;
            this.currentSetupOption = currentSetupOption;
            setupList.setTitle(optionTitles[currentSetupOption]);
            clearSetupList();
            for(int i = 0; i < optionLabels[currentSetupOption].length; i++)
            {
                setupList.append(optionLabels[currentSetupOption][i], null);
            }
            // Only OK is attached here, so the player must confirm a value to leave this list.
            setupList.addCommand(okCommand);
            setupList.setCommandListener(this);
            Cannons.instance.setDisplayable(setupList);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
     /**
      * Shows the player list and then the add-player form on top of it; with an id of 0 the list
      * stays. advanceRequested is set to true before any waiting, and only Back on the list clears
      * it. The result is therefore true unless setup was cancelled. In non-blocking mode it
      * returns true right away.
      */
     public boolean startPlayerSetup
    (
    	boolean blocking,
    	int addPlayerId
    )
    {
        try
        {
            setupDone = false;
            showPlayerSetup();
            showAddPlayer(addPlayerId);
            advanceRequested = true;
            if(blocking)
            {
                while(!setupDone)
                {
                    delayer.delay(100);
                }
            }
            return advanceRequested;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }
     /**
      * Deletes the first item once per item present, which empties the form. It then drops every
      * command any player screen may attach, so each caller adds only its own set.
      */
     private void clearPlayerForm
    (
    )
    {
        try
        {
            for(int i = playerForm.size(); i > 0; --i)
            {
                playerForm.delete(0);
            }
            playerForm.removeCommand(startCommand);
            playerForm.removeCommand(changeCommand);
            playerForm.removeCommand(okCommand);
            playerForm.removeCommand(backCommand);
            playerForm.removeCommand(addPlayerCommand);
            playerForm.removeCommand(aboutCommand);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
     /**
      * Empties the list the same way and removes the commands the setup screens attach.
      */
     private void clearSetupList
    (
    )
    {
        try
        {
            for(int i = setupList.size(); i > 0; --i)
            {
                setupList.delete(0);
            }
            setupList.removeCommand(changeCommand);
            setupList.removeCommand(okCommand);
            setupList.removeCommand(backCommand);
            setupList.removeCommand(addPlayerCommand);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
     /**
      * setPlayers must have been called first. Null slots are skipped. The form gets Start, Add
      * player and Back, which commandAction handles while the state is STATE_PLAYER_SETUP.
      */
     public void showPlayerSetup
    (
    )
    {
        try
        {
            state = STATE_PLAYER_SETUP;
            clearPlayerForm();
            playerForm.setTitle(Texts[8]);
            for(int i = 0; i < players.length; i++)
            {
                if(players[i] != null)
                {
                    playerForm.append((new StringBuffer()) .append(players[i].name) .append("\n") .toString());
                }
            }
            playerForm.addCommand(startCommand);
            playerForm.addCommand(addPlayerCommand);
            playerForm.addCommand(backCommand);
            Cannons.instance.setDisplayable(playerForm);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
     public void setPlayers
    (
    	Cannon cannons[]
    )
    {
        players = cannons;
    }
     /**
      * Two rows, matching the two entries that drawRemoteMenu draws.
      */
     public void showRemoteMenu
    (
    )
    {
        state = STATE_REMOTE_MENU;
        selection = 0;
        itemCount = 2;
    }
     /**
      * Removes the menu commands so the canvas shows none during play. It always starts in
      * tracking view.
      */
     public void showPlayMode
    (
    )
    {
        removeCommand(instructionsCommand);
        removeCommand(quitCommand);
        removeCommand(playCommand);
        removeCommand(settingsCommand);
        removeCommand(aboutCommand);
        Cannons.instance.setDisplayable(this);
        state = STATE_PLAY;
        freeViewMode = false;
    }
     public void cleanUp
    (
    )
    {
    }
     /**
      * Paints straight away instead of clearing first. paint covers the whole screen with the back
      * buffer.
      */
     public void update
    (
    	Graphics g
    )
    {
        paint(g);
    }
    /**
     * Called from the timer thread. repaint only queues a paint request, and paint itself runs
     * later.
     */
    private void requestRepaint
    (
    )
    {
        repaint();
    }
     /**
      * Game keys are ignored until this is set, because both game key handlers return while lpc is
      * null.
      */
     public void setLPC
    (
    	LocalPlayerCannon lpc
    )
    {
        this.lpc = lpc;
    }
     /**
      * Routes each press by the current screen. In a popup any key closes it, and on the
      * round-over and game-over screens any key releases the waiting game thread.
      */
     public void keyPressed
    (
    	int keyCode
    )
    {
        switch(state)
        {
        case STATE_POPUP:
            hidePopup();
            break;

        case STATE_PLAY:
            handleGameKeyPressed(keyCode);
            break;

        case STATE_GAME_OVER:
        case STATE_ROUND_OVER:
            advanceRequested = true;
            break;

        case STATE_REMOTE_MENU:
            handleRemoteMenuKey(keyCode);
            break;

        case STATE_MENU:
            handleMenuKey(keyCode);
            break;

        case STATE_CHOICE:
            handleChoiceKey(keyCode);
            break;

        case STATE_PLAYER_SETUP:
            handlePlayerSetupKey(keyCode);
            break;

        case STATE_ADD_PLAYER:
            handleAddPlayerKey(keyCode);
            break;

        case STATE_SETUP:
            handleSetupKey(keyCode);
            break;
        }
    }
     /**
      * Only play reacts to releases, to clear held-direction flags.
      */
     public void keyReleased
    (
    	int keyCode
    )
    {
        switch(state)
        {
        case STATE_PLAY:
            handleGameKeyReleased(keyCode);
            break;
        }
    }
     /**
      * Each arrow sets both a held flag, cleared on release, and a one-shot Once flag, on
      * whichever target moveView selects. The digit keys are checked against the raw keyCode apart
      * from the game-action switch, so one press can trigger both.
      */
     private void handleGameKeyPressed
    (
    	int keyCode
    )
    {
        int gameAction = getGameAction(keyCode);
        if(lpc == null)
        {
            return;
        }
        switch(gameAction)
        {
        case UP:
            if(moveView)
            {
                terrain.up = true;
                terrain.upOnce = true;
            }
            else
            {
                lpc.up = true;
                lpc.upOnce = true;
            }
            break;

        case RIGHT:
            if(moveView)
            {
                terrain.right = true;
                terrain.rightOnce = true;
            }
            else
            {
                lpc.right = true;
                lpc.rightOnce = true;
            }
            break;

        case DOWN:
            if(moveView)
            {
                terrain.down = true;
                terrain.downOnce = true;
            }
            else
            {
                lpc.down = true;
                lpc.downOnce = true;
            }
            break;

        case LEFT:
            if(moveView)
            {
                terrain.left = true;
                terrain.leftOnce = true;
            }
            else
            {
                lpc.left = true;
                lpc.leftOnce = true;
            }
            break;

        case FIRE:
            lpc.fire = true;
            break;
        }
        // Entering free view also switches the arrows to moving the view. Leaving it hands them
        // back to the cannon. Both targets' controls are reset so that no direction stays held
        // across the switch.
        if(keyCode == KEY_NUM1)
        {
            freeViewMode = !freeViewMode;
            moveView = freeViewMode;
            terrain.resetControls();
            lpc.resetControls();
        }
        // Changes what the arrows steer without leaving free view.
        if(keyCode == KEY_STAR)
        {
            moveView = !moveView;
        }
        // Weapon changes are ignored while the arrows steer the view.
        if(keyCode == KEY_NUM3)
        {
            if(!moveView)
            {
                lpc.changeWeapon();
            }
        }
        // A one-shot request that the cannon reads and handles itself.
        if(keyCode == KEY_NUM9)
        {
            lpc.modeChangeOnce = true;
        }
        if(keyCode == KEY_NUM7)
        {
            terrain.changeScale();
        }
    }
     /**
      * Clears the held flag on both the cannon and the view, whatever moveView is now. A key
      * pressed before a toggle and released after it therefore does not stay held. The Once flags
      * are not touched here.
      */
     private void handleGameKeyReleased
    (
    	int keyCode
    )
    {
        int gameAction = getGameAction(keyCode);
        if(lpc == null)
        {
            return;
        }
        switch(gameAction)
        {
        default:
            break;

        case UP:
            lpc.up = false;
            terrain.up = false;
            break;

        case RIGHT:
            lpc.right = false;
            terrain.right = false;
            break;

        case DOWN:
            lpc.down = false;
            terrain.down = false;
            break;

        case LEFT:
            lpc.left = false;
            terrain.left = false;
            break;
        }
    }
     /**
      * Wraps at both ends. With itemCount 2, UP from row 0 gives -1 and wraps to 1, and DOWN from
      * row 1 wraps to 0.
      */
     private void handleRemoteMenuKey
    (
    	int keyCode
    )
    {
        switch(getGameAction(keyCode))
        {
        default:
            break;

        case UP:
            selection--;
            if(selection == -1)
            {
                selection = itemCount - 1;
            }
            break;

        case DOWN:
            selection++;
            if(selection == itemCount)
            {
                selection = 0;
            }
            break;
        }
    }
     /**
      * Clamps at the first and last entry rather than wrapping. itemCount is read again from the
      * current choices on every key, and FIRE releases choice().
      */
     private void handleChoiceKey
    (
    	int keyCode
    )
    {
        int gameAction = getGameAction(keyCode);
        itemCount = choices.length;
        switch(gameAction)
        {
        default:
            break;

        case UP:
            if(selection > 0)
            {
                selection--;
            }
            break;

        case DOWN:
            if(selection < itemCount - 1)
            {
                selection++;
            }
            break;

        case FIRE:
            advanceRequested = true;
            break;
        }
    }
     /**
      * Row 0 opens the add-player form with a fresh id from gameManager. Row 1 finishes setup, but
      * only when gameManager says the game can start.
      */
     private void handlePlayerSetupKey
    (
    	int keyCode
    )
    {
        switch(getGameAction(keyCode))
        {
        default:
            break;

        case UP:
            selection--;
            if(selection == -1)
            {
                selection = itemCount - 1;
            }
            break;

        case DOWN:
            selection++;
            if(selection == itemCount)
            {
                selection = 0;
            }
            break;

        case FIRE:
            if(selection == 0)
            {
                showAddPlayer(gameManager.getPlayerId());
            }
            else if(selection == 1 && gameManager.isOkToStart())
            {
                setupDone = true;
            }
            break;
        }
    }
     /**
      * Only row 0 does anything on FIRE: it starts a local game.
      */
     private void handleMenuKey
    (
    	int keyCode
    )
    {
        switch(getGameAction(keyCode))
        {
        default:
            break;

        case UP:
            selection--;
            if(selection == -1)
            {
                selection = itemCount - 1;
            }
            break;

        case DOWN:
            selection++;
            if(selection == itemCount)
            {
                selection = 0;
            }
            break;

        case FIRE:
            if(selection == 0)
            {
                gameManager.playLocalGame();
            }
            break;
        }
    }
     /**
      * UP and DOWN move between rows. LEFT and RIGHT cycle the selected option's value index with
      * wrap; for example, terrain size at index 5 of 6 goes RIGHT to 6 and wraps to 0. Row 7 is
      * the confirm row: FIRE there commits the values and releases getGameOptions.
      */
     private void handleSetupKey
    (
    	int keyCode
    )
    {
        switch(getGameAction(keyCode))
        {
        case UP:
            selection--;
            if(selection == -1)
            {
                selection = itemCount - 1;
            }
            break;

        case DOWN:
            selection++;
            if(selection == itemCount)
            {
                selection = 0;
            }
            break;

        case LEFT:
            if(selection != 7)
            {
                optionIndices[selection]--;
                if(optionIndices[selection] == -1)
                {
                    optionIndices[selection] = optionValues[selection].length - 1;
                }
            }
            break;

        case RIGHT:
            if(selection != 7)
            {
                optionIndices[selection]++;
                if(optionIndices[selection] == optionValues[selection].length)
                {
                    optionIndices[selection] = 0;
                }
            }
            break;

        case FIRE:
            if(selection == 7)
            {
                setGameOptions(optionValues[0][optionIndices[0]], optionValues[1][optionIndices[1]], optionValues[2][optionIndices[2]], optionValues[3][optionIndices[3]], optionValues[4][optionIndices[4]], optionValues[5][optionIndices[5]], optionValues[6][optionIndices[6]]);
                setupDone = true;
            }
            break;

        default:
            break;
        }
    }
     /**
      * A human needs two rows (kind, confirm) and an AI three (kind, level, confirm), so the
      * confirm row is always the last one. On confirm it builds the cannon from setupChoices and
      * asks for a name.
      */
     private void handleAddPlayerKey
    (
    	int keyCode
    )
    {
        int gameAction = getGameAction(keyCode);
        // For example, with kind 1 (AI) there are 3 rows and lastItem is 2; with kind 0 there are
        // 2 rows and lastItem is 1.
        itemCount = setupChoices[0] != 0 ? 3 : 2;
        int lastItem = itemCount - 1;
        switch(gameAction)
        {
        default:
            break;

        case UP:
            selection--;
            if(selection == -1)
            {
                selection = itemCount - 1;
            }
            break;

        case DOWN:
            selection++;
            if(selection == itemCount)
            {
                selection = 0;
            }
            break;

        case RIGHT:
            if(selection != lastItem)
            {
                setupChoices[selection]++;
                if(setupChoices[selection] == setupMaxValues[selection])
                {
                    setupChoices[selection] = 0;
                }
            }
            break;

        case LEFT:
            if(selection != lastItem)
            {
                setupChoices[selection]--;
                if(setupChoices[selection] == -1)
                {
                    setupChoices[selection] = setupMaxValues[selection] - 1;
                }
            }
            break;

        case FIRE:
            if(selection == lastItem)
            {
                LocalCannon cannon = null;
                if(setupChoices[0] == 0)
                {
                    // colorIndex++ % 4 gives each new cannon the next of four colours in turn,
                    // 0,1,2,3,0 and so on. The counter is shared with commandAction, so the cycle
                    // continues across both paths.
                    cannon = new LocalPlayerCannon(this, terrain, colorIndex++ % 4, addPlayerId, gameManager);
                }
                else if(setupChoices[0] == 1)
                {
                    cannon = new AICannon(terrain, colorIndex++ % 4, addPlayerId * 129, setupChoices[1], addPlayerId, gameManager);
                }
                pendingCannon = cannon;
                showStringInput(Texts[9], 10);
            }
            break;
        }
    }
     /**
      * A STOP command quits from any screen. OK is handled according to the current state. Every
      * other command opens a screen or hands off to gameManager. Exceptions are printed so that a
      * failed command does not stop the UI.
      */
     public void commandAction
    (
    	Command c,
    	Displayable d
    )
    {
        try
        {
            if (c.getCommandType() == Command.STOP)
            {
                Cannons.quitApp();
            }
            else if (c == okCommand)
            {
                switch(state)
                {
                case STATE_SETUP:
                    setupDone = true;
                    break;

                case STATE_INSTRUCTIONS:
                    showMenu();
                    break;

                case STATE_ADD_PLAYER:
                    // Choice 0 makes a human cannon. Any other index makes an AI whose level is
                    // the index minus 1; for example, the Novice entry at index 2 gives level 1.
                    if (playerTypeChoice.getSelectedIndex() == 0)
                    {
                        pendingCannon = new LocalPlayerCannon(this, terrain, colorIndex++ % 4, addPlayerId, gameManager);
                    }
                    else
                    {
                        pendingCannon = new AICannon(terrain, colorIndex++ % 4, addPlayerId * 129, playerTypeChoice.getSelectedIndex() - 1, addPlayerId, gameManager);
                    }
                    // The new cannon and the typed name go to gameManager together.
                    gameManager.addPlayer(pendingCannon, nameField.getString());
                    break;

                case STATE_SETUP_OPTION:
                    // The list shows the labels in order, so the selected row is also the index
                    // into optionValues.
                    optionIndices[currentSetupOption] = setupList.getSelectedIndex();
                    showSetup();
                    break;
                }
            }
            else if (c == instructionsCommand)
            {
                showInstructions();
            }
            else if (c == changeCommand)
            {
                // A setup row index is also the option index, because showSetup appends the
                // options in order.
                showSetupOption(setupList.getSelectedIndex());
            }
            else if (c == startCommand)
            {
                // Start does nothing until gameManager says the game can start.
                if (gameManager.isOkToStart())
                {
                    setupDone = true;
                }
            }
            else if (c == settingsCommand)
            {
                gameManager.setupOptions();
            }
            else if (c == aboutCommand)
            {
                showAbout();
            }
            else if (c == playCommand)
            {
                gameManager.playLocalGame();
            }
            else if (c == backCommand)
            {
                switch(state)
                {
                default:
                    showMenu();
                    break;

                // Cancels setup. resultOptions is cleared and getGameOptions is released, which
                // then returns null.
                case STATE_SETUP:
                    resultOptions = null;
                    setupDone = true;
                    break;

                case STATE_PLAYER_SETUP:
                    // Clearing advanceRequested before the release makes startPlayerSetup return
                    // false, which signals cancellation.
                    advanceRequested = false;
                    setupDone = true;
                    break;

                case STATE_REMOTE_MENU:
                    showMenu();
                    break;
                }
            }
            else if (c == addPlayerCommand)
            {
                showAddPlayer(gameManager.getPlayerId());
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
     /**
      * Centres two lines around mid-screen, one font height above and one below the centre. A null
      * winner shows the draw message instead of a name.
      */
     private void drawRoundOver
    (
    	Graphics g
    )
    {
        int fontHeight = g.getFont().getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.setColor(200, 180, 160);
        if(roundWinner == null)
        {
            g.drawString(Texts[25], width / 2, height / 2 - fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            g.drawString((new StringBuffer()) .append(Texts[26]) .append(roundWinner.name) .toString(), width / 2, height / 2 - fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString(Texts[44], width / 2, height / 2 + fontHeight, Graphics.TOP | Graphics.HCENTER);
    }
     private void drawGameOver
    (
    	Graphics g
    )
    {
        try
        {
            int fontHeight = g.getFont().getHeight();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
            g.setColor(200, 180, 160);
            g.drawString(Texts[42], width / 2, 0, Graphics.TOP | Graphics.HCENTER);
            g.drawString(Texts[43], width / 2, fontHeight * 2, Graphics.TOP | Graphics.HCENTER);
            for(int j = 0; j < gameManager.numPlayers; j++)
            {
                g.drawString(gameManager.players[j].name, 0, (j + 3) * fontHeight, Graphics.TOP | Graphics.LEFT);
                g.drawString(Integer.toString(gameManager.players[j].wins), width, (j + 3) * fontHeight, Graphics.TOP | Graphics.RIGHT);
            }
            g.drawString(Texts[44], width / 2, height - fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
     private void drawPopup
    (
    	Graphics g
    )
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.setColor(200, 180, 160);
        int lineStart = 0;
        int line = 0;
        do
        {
            int lineEnd = popupText.indexOf('\n', lineStart);
            if(lineEnd == -1)
            {
                lineEnd = popupText.length();
            }
            String s = popupText.substring(lineStart, lineEnd);
            g.drawString(s, width / 2, yOffset + line * 10, Graphics.TOP | Graphics.HCENTER);
            lineStart = lineEnd + 1;
            line++;
        }
        while(lineStart < popupText.length());
        g.drawString(Texts[44], width / 2, yOffset + line * 10 + 10, Graphics.TOP | Graphics.HCENTER);
    }
     /**
      * Centres the splash image on a black background.
      */
     private void drawSplash
    (
    	Graphics g
    )
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
     /**
      * Each name is drawn in its player's colour. Rows are placed by array index, so a null slot
      * leaves a gap.
      */
     private void drawPlayerNames
    (
    	Graphics g
    )
    {
        try
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
            int savedOffset = yOffset;
            yOffset = height / 2 - 50;
            for(int j = 0; j < players.length; j++)
            {
                if(players[j] != null)
                {
                    g.setColor(players[j].red, players[j].green, players[j].blue);
                    g.drawString(players[j].name, width / 2, yOffset + 10 + j * 10, Graphics.BASELINE | Graphics.HCENTER);
                }
            }
            yOffset = savedOffset;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
     /**
      * The selection box is 128 by 16 px and moves 16 px per row, matching the two text rows.
      */
     private void drawRemoteMenu
    (
    	Graphics g
    )
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.setColor(200, 180, 160);
        g.drawString("List games", width / 2, yOffset + 10, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Create game", width / 2, yOffset + 26, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(width / 2 - 2 - 64, yOffset + 10 + 16 * selection, 128, 16);
    }
     /**
      * Shows up to six entries, starting three before the selection and pulled back so that the
      * window ends at the last entry. For example, with 10 choices and selection 8, first is 5,
      * 5+6 exceeds 10, so first becomes 4; entries 4..9 are shown and the box sits on row 4.
      */
     private void drawChoice
    (
    	Graphics g
    )
    {
        try
        {
            int savedOffset = yOffset;
            yOffset = height / 2 - 50;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
            g.setColor(200, 180, 160);
            g.drawString(choiceTitle, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
            int first = selection - 3;
            if(first < 0)
            {
                first = 0;
            }
            if(first + 6 > choices.length)
            {
                first = choices.length - 6;
            }
            int k;
            for(k = 0; k < 6 && k + first < choices.length; k++)
            {
                g.drawString(choices[k + first], width / 2, yOffset + k * 16, Graphics.TOP | Graphics.HCENTER);
            }
            k = selection - first;
            g.drawRect(width / 2 - 2 - 64, yOffset + 16 * k, 128, 16);
            yOffset = savedOffset;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
     private void drawNothing
    (
    	Graphics g
    )
    {
    }
     /**
      * Same row count rule as handleAddPlayerKey: 2 rows for a human player, 3 for an AI.
      */
     private void updateItemCount
    (
    	Graphics g
    )
    {
        try
        {
            itemCount = setupChoices[0] == 0 ? 2 : 3;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
     /**
      * The back buffer is created on the first paint, sized to the canvas, and the same size is
      * passed to Terrain. Each paint draws the current state into the buffer and then copies the
      * whole buffer to the screen. States without a case draw nothing new, so the last picture is
      * shown again.
      */
     protected void paint
    (
    	Graphics g
    )
    {
        if(backBuffer == null)
        {
            width = getWidth();
            height = getHeight();
            backBuffer = Image.createImage(width, height);
            terrain.setRenderDimensions(width, height);
            bufferGraphics = backBuffer.getGraphics();
            bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        switch(state)
        {
        default:
            break;

        case STATE_PLAY:
            terrain.update(bufferGraphics, freeViewMode);
            break;

        case STATE_ROUND_OVER:
            drawRoundOver(bufferGraphics);
            break;

        case STATE_GAME_OVER:
            drawGameOver(bufferGraphics);
            break;

        case STATE_POPUP:
            drawPopup(bufferGraphics);
            break;

        case STATE_MENU:
            drawSplash(bufferGraphics);
            break;
        }
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs on the Timer thread every 100 ms and only queues a repaint.
     */
    private class FrameUpdateTask extends TimerTask
    {

         public void run
        (
        )
        {
            requestRepaint();
        }
    }


}
