import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Starts the MIDlet in the headless runtime, once a JVM, and plays it through the canvas's keys.
 */
public class Game
{
	static BattleCanvas canvas;
	
	static BattleCanvas start() throws Exception
	{
		if (canvas == null)
		{
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
			for (int i = 0; (i < 500) && !(GameMidlet.mDisplay.getCurrent() instanceof BattleCanvas); i++)
			{
				Thread.sleep(20);
			}
			canvas = (BattleCanvas) GameMidlet.mDisplay.getCurrent();
		}
		return canvas;
	}
	
	static void press(int action)
	{
		canvas.keyPressed(canvas.getKeyCode(action));
	}
	
	static void press(int action, int times)
	{
		for (int i = 0; i < times; i++)
		{
			press(action);
		}
	}
	
	/** Picks an item of the main menu. */
	static void menu(int index)
	{
		BattleCanvas.mainMenu();
		press(Canvas.DOWN, index);
		press(Canvas.FIRE);
	}
	
	/** 开始游戏, with the opening script dropped so that the battle takes commands at once. */
	static void battle() throws Exception
	{
		menu(0);
		synchronized (canvas)
		{
			ScheduledEvent.events.removeAllElements();
		}
	}
	
	/** Waits until no event plays and the enemy has moved. */
	static void idle() throws Exception
	{
		until(() -> !BattleCanvas.busy() && (BattleCanvas.state != BattleCanvas.ENEMY));
	}
	
	/** Waits until the condition holds, taking it under the canvas's lock. */
	static void until(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 1000; i++)
		{
			synchronized (canvas)
			{
				if (condition.getAsBoolean())
				{
					return;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
	
	/** Waits for the message form and gives its title and text. */
	static String message() throws Exception
	{
		for (int i = 0; (i < 500) && !(GameMidlet.mDisplay.getCurrent() instanceof Form); i++)
		{
			Thread.sleep(20);
		}
		Form form = (Form) GameMidlet.mDisplay.getCurrent();
		return form.getTitle() + ":" + ((StringItem) form.get(0)).getText();
	}
	
	/** Presses the message's back command. */
	static void back() throws Exception
	{
		Field midlet = GameMidlet.class.getDeclaredField("thi");
		Field command = GameMidlet.class.getDeclaredField("exitCommand");
		midlet.setAccessible(true);
		command.setAccessible(true);
		((GameMidlet) midlet.get(null)).commandAction((Command) command.get(null), GameMidlet.mDisplay.getCurrent());
	}
	
	/** Moves the cursor onto a tile. */
	static void cursor(int x, int y)
	{
		Unit.setCursor((byte) x, (byte) y);
	}
}
