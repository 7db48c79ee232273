/*
 * Runs the game as a MIDlet. The constructor stores the instance and Display and creates one
 * BattleCanvas, which startApp shows before calling startGame. showMessage swaps in a text form
 * with a back command, and commandAction then calls BattleCanvas.mainMenu and shows the canvas
 * again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements CommandListener
{
	private static GameMidlet instance = null;
	public static Display mDisplay = null;
	private static BattleCanvas mCanvas = null;
	private static Command backCommand = null;
	private Form form;
	
	public GameMidlet()
	{
		form = new Form("");
		instance = this;
		mDisplay = Display.getDisplay(this);
		mCanvas = new BattleCanvas(this);
	}
	
	protected void startApp()
	{
		if (mCanvas != null)
		{
		    mDisplay.setCurrent(mCanvas);
		    mCanvas.startGame();
		}
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp(boolean unconditional)
	{
		// quit is raised before pending repaints are flushed and before notifyDestroyed ends the
		// MIDlet.
		BattleCanvas.quit = true;
		mCanvas.serviceRepaints();
		notifyDestroyed();
	}
	
	public final void exit()
	{
		destroyApp(false);
	}
	
	public final void showMessage(String title, String s)
	{
		form.setTitle(title);
		StringItem si = new StringItem("", s);
		// A new Command is built on each call and kept in the static field, which commandAction
		// compares by reference.
		backCommand = new Command("返回", Command.BACK, 2);
		form.append(si);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		mDisplay.setCurrent(form);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if ((c == backCommand) && (d == form)) 
		{
			form.removeCommand(backCommand);
			form.delete(0);
			BattleCanvas.mainMenu();
			mDisplay.setCurrent(mCanvas);
		}
	}
}
