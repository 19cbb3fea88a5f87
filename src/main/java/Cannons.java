import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Cannons extends MIDlet
{
	//housekeeping
	static Cannons instance;
	
	
	//screens
	GameScreen gameScreen;
	
	//constructor 
	public Cannons()
	{
		// Set first so the static getImage and quitApp have an instance to use.
		instance = this;
		
		gameScreen = new GameScreen();
	}
	
	
	//initialization method
	public void startApp()
	{
		//just go right to the playscreen
		setDisplayable(gameScreen);
	}
	
	
	//sets the current screen (the game screen is fullscreen)
	public void setDisplayable(Displayable d)
	{
		Display.getDisplay(this).setCurrent(d);
	}
	
	
	public void pauseApp() { }
	
	
	//cleans up the game
	public void destroyApp(boolean unconditional)
	{
		instance.gameScreen.cleanUp();
	}
	
	
	//quits the application
	public static void quitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	
	//loads an image into memory from an internal jar resource
	public static Image getImage(String filename)
	{
		Image img = null;
		
		try
		{
			// Names are given without folder or extension, e.g. "ball" loads "/images/ball.png".
			img = Image.createImage("/images/" + filename + ".png");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			// Any load failure ends the app, but null is still returned to the caller.
			quitApp();
		}
		
		return img;
	}

}
