/*
 * Plays stage 0 through the headless MIDlet, pressing keys and tapping tiles through Game, and
 * checks walking range, attack damage, skill cost and targets, the enemy's walk and attack,
 * per-turn boosts, and what follows a defeat. The frame loop runs on its own thread, so the tests
 * wait with Game.idle or Game.until before reading units; both take the canvas's lock, which
 * frame() also holds, so no frame runs halfway through a check.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/**
 * Stage 0 with its script dropped: 纳里斯 (1) at (1,7), 维奥拉 (4) at (2,8), 巴修 (5) at (1,8);
 * 突击者 (7) at (8,2), 狙击手 (11) at (9,1), 修理师 (15) at (9,3).
 */
public class BattleTest
{
	/**
	 * 开始游戏 resets heroExp and reloads stage 0, so each test starts from the positions above even
	 * though the runtime starts only once.
	 */
	@Before
	public void battle() throws Exception
	{
		Game.start();
		Game.battle();
	}
	
	/**
	 * Right after a command, the queued event's kind shows what the command chose, such as 10 or
	 * 12 for an attack and 106 for 修理.
	 */
	private static boolean pending(int kind)
	{
		for (int i = 0; i < ScheduledEvent.events.size(); i++)
		{
			if (((ScheduledEvent) ScheduledEvent.events.elementAt(i)).kind == kind)
			{
				return true;
			}
		}
		return false;
	}
	
	@Test
	public void heroWalksNoFurtherThanItsMv() throws Exception
	{
		Unit hero = Unit.findById(1);
		Game.fire(1, 7);
		Game.press(Canvas.RIGHT, 4);
		// The cursor has moved from (1,7) to (5,7), 4 tiles away, while mv 6 reaches 3 tiles, so
		// FIRE drops the actor and queues no walk.
		Game.press(Canvas.FIRE);
		assertFalse(BattleCanvas.busy());
		Game.fire(1, 7);
		Game.press(Canvas.RIGHT, 3);
		Game.press(Canvas.FIRE);
		Game.idle();
		assertEquals(4, hero.gridX);
		assertEquals(64, hero.pixelX);
		// Three tiles at 2 mv each use up all 6.
		assertEquals(0, hero.mv);
		// With mv 0 the reach is 0 tiles, so a tap on the empty tile drops the actor instead of
		// walking.
		Game.fire(4, 6);
		assertFalse(BattleCanvas.busy());
		assertEquals(7, hero.gridY);
	}
	
	@Test
	public void attackTakesAttackLessDefenceWithFlashOrMissile() throws Exception
	{
		Unit enemy = Game.place(7, 2, 7);
		Game.action(1, 7, 0);
		// In TARGET no menu is shown, so RIGHT moves the cursor from 纳里斯 onto the enemy at (2,7).
		Game.press(Canvas.RIGHT);
		Game.press(Canvas.FIRE);
		assertTrue(pending(10));
		// Same row and a larger x give facing 1.
		assertEquals(1, Unit.findById(1).direction);
		Game.idle();
		assertEquals(70 - (15 - enemy.defence), enemy.hp);
		// 巴修 is type 1: a missile
		Game.place(7, 1, 9);
		Game.action(1, 8, 0);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE);
		assertTrue(pending(12));
		Game.idle();
		assertEquals(70 - 2 * (15 - enemy.defence), enemy.hp);
	}
	
	@Test
	public void skillPaysSpAndTakesItsSideOfTargets() throws Exception
	{
		Unit healer = Unit.findById(4);
		Unit hero = Game.place(1, 2, 7);
		Unit.setStat(1, 1, -40);
		Game.place(7, 3, 8);
		// 修理 on an enemy goes back to the action menu
		Game.action(2, 8, 1);
		Game.press(Canvas.DOWN, 6);
		Game.press(Canvas.FIRE);
		Game.press(Canvas.RIGHT);
		// DOWN 6 picked 修理, a friendly skill, and the cursor now sits on the enemy at (3,8), so
		// the target is refused.
		Game.press(Canvas.FIRE);
		assertEquals(BattleCanvas.ACTIONS, BattleCanvas.state);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE);
		Game.press(Canvas.DOWN, 6);
		Game.press(Canvas.FIRE);
		Game.fire(2, 7);
		assertTrue(pending(106));
		Game.idle();
		assertEquals(60, hero.hp);
		assertEquals(15, healer.sp);
		// 巴修 cannot pay 修复 20 with 10 sp
		Game.action(1, 8, 1);
		// UP from item 0 wraps to the last skill, 修复.
		Game.press(Canvas.UP);
		Game.press(Canvas.FIRE);
		assertEquals(BattleCanvas.SKILLS, BattleCanvas.state);
	}
	
	@Test
	public void enemyWalksToTheNearestHeroAndAttacks() throws Exception
	{
		// From (5,7), the first empty tile in reach found next to 纳里斯 is (2,7); once best reaches
		// 1 the scan keeps it, and the next step attacks.
		Unit enemy = Game.place(7, 5, 7);
		Game.endTurn();
		assertEquals(2, enemy.gridX);
		assertEquals(7, enemy.gridY);
		assertEquals(70 - (15 - Unit.findById(1).defence), Unit.findById(1).hp);
		assertEquals(2, Unit.roundCount);
		assertEquals(BattleCanvas.MAP, BattleCanvas.state);
	}
	
	@Test
	public void boostsAndDrainEndAfterThreeRounds() throws Exception
	{
		for (int id = 7; id <= 15; id += 4)
		{
			Unit.setStat(id, 12, 0);
		}
		Unit enemy = Game.place(7, 0, 8);
		Unit hero = Unit.findById(1);
		Unit healer = Unit.findById(4);
		// 强击 and 加速 on themselves, 入侵 on the enemy
		Game.action(1, 7, 1);
		Game.press(Canvas.FIRE);
		Game.fire(1, 7);
		Game.idle();
		Game.action(2, 8, 1);
		Game.press(Canvas.DOWN, 3);
		Game.press(Canvas.FIRE);
		Game.fire(2, 8);
		Game.idle();
		Game.action(1, 8, 1);
		Game.press(Canvas.DOWN, 4);
		Game.press(Canvas.FIRE);
		Game.fire(0, 8);
		Game.idle();
		// the three casts end round 1; each boost and the drain run for three rounds after it
		for (int round = 2; round <= 4; round++)
		{
			assertEquals(round, Unit.roundCount);
			assertEquals(20, hero.attack);
			assertEquals(8, healer.mv);
			assertEquals(65 - 5 * round, enemy.hp);
			Game.endTurn();
		}
		// The turn starts of rounds 2 to 5 count 强击's counter down to 0 and only then take the 5
		// back; 入侵 drains only on the enemy turn starts whose counter stays above 0 after its
		// drop.
		assertEquals(15, hero.attack);
		assertEquals(6, healer.mv);
		assertEquals(45, enemy.hp);
	}
	
	@Test
	public void defeatingTheLastEnemyLevelsUpAndLoadsTheNextStage() throws Exception
	{
		Unit.units.removeElement(Unit.findById(11));
		Unit.units.removeElement(Unit.findById(15));
		Game.place(7, 2, 7);
		Unit.setStat(7, 1, -65);
		Game.action(1, 7, 0);
		Game.fire(2, 7);
		// Ten exp for the defeat makes heroExp 10 and queues level-up event 26; busy() holds the
		// stage change until it has played.
		Game.until(() -> "升级".equals(((Unit) Unit.units.lastElement()).name));
		assertEquals(10, Unit.heroExp[0]);
		Game.until(() -> Unit.stageIndex == 1);
		assertNotNull(Unit.findById(19));
		// Stage 1 is read with heroExp[0] at 10, which gives level 1.
		assertEquals(1, Unit.findById(1).level);
		assertEquals(85, Unit.findById(1).maxHp);
	}
	
	@Test
	public void lastStageClearedIsVictoryAndNoHeroLeftIsDefeat() throws Exception
	{
		// The lock keeps frame() out until all changes are in; the next frame finds no enemy, and
		// stage 2 is past STAGE_COUNT, so it shows victory.
		synchronized (Game.canvas)
		{
			Unit.stageIndex = 1;
			Unit.units.removeElement(Unit.findById(7));
			Unit.units.removeElement(Unit.findById(11));
			Unit.units.removeElement(Unit.findById(15));
		}
		assertEquals("胜利:全部关卡已通过", Game.message());
		Game.back();
		assertEquals(BattleCanvas.MENU, BattleCanvas.state);
		Game.until(() -> GameMidlet.mDisplay.getCurrent() == Game.canvas);
		Game.battle();
		for (int id = 1; id <= 5; id += 2)
		{
			// The loop visits 1, 3 and 5, with 3 taken as 4, so 纳里斯, 维奥拉 and 巴修 each lose 100 hp.
			Unit.setStat(id == 3 ? 4 : id, 1, -100);
		}
		assertEquals("失败:我方全部被击败", Game.message());
		Game.back();
		assertEquals(BattleCanvas.MENU, BattleCanvas.state);
	}
}
