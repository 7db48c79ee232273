import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StageScriptTest
{
	@Test
	public void helpShowsKeysAndSkillsAndGoesBack() throws Exception
	{
		BattleCanvas canvas = Game.start();
		Game.menu(2);
		String text = Game.message();
		assertTrue(text, text.startsWith("帮助:") && text.contains("确定键"));
		for (int i = 0; i < Unit.SKILL_NAMES.length; i++)
		{
			assertTrue(text.contains(Unit.SKILL_NAMES[i] + "：" + Unit.SKILL_DESC[i]));
		}
		Game.back();
		Game.until(() -> GameMidlet.mDisplay.getCurrent() == canvas);
		assertEquals(BattleCanvas.MENU, BattleCanvas.state);
	}
	
	@Test
	public void openingScriptWaitsForDialogueAndChoice() throws Exception
	{
		Game.start();
		Game.menu(0);
		assertEquals(6, Unit.units.size());
		// the dialogue 纳里斯 -> 维奥拉 holds the script until FIRE
		Game.until(() -> Unit.awaitingKey);
		assertNull(Unit.choices);
		assertEquals(1, Unit.selectedUnit.id);
		assertEquals(4, Unit.hoverUnit.id);
		Thread.sleep(300);
		assertTrue(Unit.awaitingKey && !Unit.sentenceShown);
		Game.press(Canvas.FIRE);
		// the sentence box of 突击者 counts down while it walks a tile left
		Game.until(() -> Unit.sentenceShown && (Unit.hoverUnit.id == 7) && (Unit.sentenceLeft < 30));
		// the choice between 维奥拉 and 巴修: the second releases 巴修's sentence
		Game.until(() -> Unit.awaitingKey && (Unit.choices != null));
		assertEquals(2, Unit.choiceCount);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE);
		Game.until(() -> Unit.sentenceShown && (Unit.hoverUnit.id == 5));
		Game.idle();
		assertEquals(7, Unit.findById(7).gridX);
		assertEquals(2, Unit.findById(15).gridY);
		assertEquals(3, Unit.playerCount);
		assertEquals(60, Unit.maxPowerLimit);
		// 维奥拉's band stays parked, with the four triggers that wait for the player
		int parked = 0;
		for (int i = 0; i < ScheduledEvent.events.size(); i++)
		{
			if (((ScheduledEvent) ScheduledEvent.events.elementAt(i)).startTime >= 10000)
			{
				parked++;
			}
		}
		assertEquals(8, parked);
		assertEquals(12, ScheduledEvent.events.size());
	}
}
