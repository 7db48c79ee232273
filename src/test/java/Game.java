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
		StringBuffer dump = new StringBuffer("timed out: state " + BattleCanvas.state);
		for (int i = 0; i < ScheduledEvent.events.size(); i++)
		{
			ScheduledEvent ev = (ScheduledEvent) ScheduledEvent.events.elementAt(i);
			dump.append(" ").append(ev.kind).append("@").append(ev.startTime);
		}
		throw new AssertionError(dump.toString());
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
		Field midlet = GameMidlet.class.getDeclaredField("instance");
		Field command = GameMidlet.class.getDeclaredField("backCommand");
		midlet.setAccessible(true);
		command.setAccessible(true);
		((GameMidlet) midlet.get(null)).commandAction((Command) command.get(null), GameMidlet.mDisplay.getCurrent());
	}
	
	/** Moves the cursor onto a tile and presses FIRE there. */
	static void fire(int x, int y)
	{
		Unit.setCursor((byte) x, (byte) y);
		press(Canvas.FIRE);
	}
	
	/** Puts a unit on a tile. */
	static Unit place(int id, int x, int y)
	{
		Unit.setStat(id, 13, x);
		Unit.setStat(id, 14, y);
		return Unit.findById(id);
	}
	
	/** From the map: the action menu of the hero on the tile, then item index. */
	static void action(int x, int y, int index)
	{
		fire(x, y);
		fire(x, y);
		press(Canvas.DOWN, index);
		press(Canvas.FIRE);
	}
	
	/** 结束回合 from the map menu, then waits for the enemy's turn to end. */
	static void endTurn() throws Exception
	{
		fire(0, 0);
		press(Canvas.FIRE);
		idle();
	}
}
