/*
 * Tests saving and continuing a battle, driven through the Game helper and checked against the
 * static state of Unit, ScheduledEvent and BattleCanvas. One test removes the save record store
 * and expects "continue" to report that there is no save, then return to the menu. The other plays
 * the opening script, changes some stats and saves from the in-map menu. It then overwrites the
 * stage and experience and continues, expecting the same snapshot back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveTest
{
	@Test
	public void continueWithoutSaveSaysSo() throws Exception
	{
		Game.start();
		try
		{
			// The store may not exist yet, so the exception is ignored; either way no save
			// remains.
			RecordStore.deleteRecordStore("save");
		} catch (Exception e)
		{
		}
		Game.menu(1);
		assertEquals("继续游戏:没有存档", Game.message());
		Game.back();
		assertEquals(BattleCanvas.MENU, BattleCanvas.state);
	}
	
	private static String snapshot()
	{
		// One string covering the stage, each unit and each event lets a single assertEquals
		// compare the whole restored battle.
		StringBuffer units = new StringBuffer("stage " + Unit.stageIndex + " exp " + Unit.heroExp[0]);
		for (int i = 0; i < Unit.units.size(); i++)
		{
			Unit unit = (Unit) Unit.units.elementAt(i);
			units.append(" ").append(unit.id).append("@").append(unit.gridX).append(",").append(unit.gridY)
					.append(" hp ").append(unit.hp).append(" sp ").append(unit.sp).append(" mv ").append(unit.mv);
		}
		for (int i = 0; i < ScheduledEvent.events.size(); i++)
		{
			ScheduledEvent ev = (ScheduledEvent) ScheduledEvent.events.elementAt(i);
			units.append(" ").append(ev.kind).append("@").append(ev.startTime);
		}
		return units.toString();
	}
	
	@Test
	public void saveThenContinueRestoresTheBattle() throws Exception
	{
		Game.start();
		Game.menu(0);
		// play the opening script, answering its dialogue and choice
		Game.until(() -> {
			if (Unit.awaitingKey)
			{
				Game.press(Canvas.FIRE);
			}
			return !BattleCanvas.busy();
		});
		Game.fire(1, 7);
		Game.fire(3, 7);
		Game.idle();
		Game.fire(3, 7);
		Game.press(Canvas.DOWN, 2);
		Game.press(Canvas.FIRE);
		Unit.setStat(7, 1, -5);
		// defence and exp are each unit's own
		Unit.setStat(7, 7, 3);
		Unit.setStat(1, 0, 4);
		String saved = snapshot();
		Game.fire(0, 0);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE);
		assertEquals("存档:已存档", Game.message());
		Game.back();
		// These values are changed after saving so that continuing must restore them from the
		// record store.
		Unit.stageIndex = 1;
		Unit.heroExp[0] = 30;
		Game.menu(1);
		assertEquals(BattleCanvas.MAP, BattleCanvas.state);
		// mv refills with the new round
		assertEquals(saved.replaceAll("mv 2", "mv 6"), snapshot());
		assertEquals(8, Unit.getStat(7, 7));
		assertEquals(5, Unit.getStat(1, 7));
		assertEquals(4, Unit.getStat(1, 0));
		assertEquals(0, Unit.getStat(4, 0));
	}
}
