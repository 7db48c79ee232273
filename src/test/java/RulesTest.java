/*
 * Checks Unit and ScheduledEvent without the canvas or its frame loop: each test builds its units
 * with unit(), feeds event records through readEvents, and calls ScheduledEvent.execute itself,
 * one call per frame. This covers the unit and event stream formats, getStat and setStat, the
 * spread of a walk over its frames, how choice and area triggers move waiting events below 10000,
 * and what the skills do.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the stage scripts and the battle rest on, through Unit and ScheduledEvent alone.
 */
public class RulesTest
{
	/**
	 * Unit.units and the event lists are static, so each test empties them to keep out the units
	 * and events of an earlier test.
	 */
	@Before
	public void clear()
	{
		Unit.units = new Vector();
		ScheduledEvent.events.removeAllElements();
		ScheduledEvent.finished.removeAllElements();
	}
	
	/**
	 * The pixel position is the grid position times 16, as begin sets it; hp 50 of 70 leaves room
	 * for both heals and damage to show.
	 */
	private static Unit unit(int id, int team, int x, int y)
	{
		Unit unit = new Unit((byte) 0);
		unit.id = (byte) id;
		unit.team = (byte) team;
		unit.gridX = (byte) x;
		unit.gridY = (byte) y;
		unit.pixelX = x << 4;
		unit.pixelY = y << 4;
		unit.hp = 50;
		unit.maxHp = 70;
		unit.sp = 40;
		Unit.units.addElement(unit);
		return unit;
	}
	
	/** Reads 10-byte records: kind, startTime, duration, model, direction, range, extra. */
	private static byte[] records(int[][] records) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for (int i = 0; i < records.length; i++)
		{
			data.writeByte(records[i][0]);
			data.writeShort(records[i][1]);
			data.writeShort(records[i][2]);
			for (int j = 3; j < 7; j++)
			{
				data.writeByte(records[i][j]);
			}
			// Every record ends with a zero byte after its seven fields: 1 + 2 + 2 + 4 + 1 makes
			// the ten bytes.
			data.writeByte(0);
		}
		return bytes.toByteArray();
	}
	
	private static ScheduledEvent event(int i)
	{
		return (ScheduledEvent) ScheduledEvent.events.elementAt(i);
	}
	
	/**
	 * Sets the event up as BattleCanvas.act does, with posX and posY one tile up and left of the
	 * target and the target as linkedUnit, and runs it once without queueing it.
	 */
	private static void cast(int kind, Unit actor, Unit target)
	{
		ScheduledEvent ev = new ScheduledEvent((byte) kind, 0, 0);
		ev.actor = actor;
		ev.posX = target.gridX - 1;
		ev.posY = target.gridY - 1;
		actor.linkedUnit = target;
		ScheduledEvent.execute(ev);
	}
	
	@Test
	public void unitStreamKeepsEveryUnitAndSetsStatsById() throws Exception
	{
		Unit.heroExp[3] = 10;
		Unit hero = unit(4, 0, 3, 5);
		hero.addApPerTurn = 2;
		// Written with team 0, but the read-back below expects team 1, so the reader takes the
		// team from the id.
		Unit enemy = unit(20, 0, 6, 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// The unit count comes first, as save writes count(-1) before the units.
		data.writeByte(2);
		Unit.writeUnit(data, hero);
		Unit.writeUnit(data, enemy);
		Vector read = Unit.readUnits(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(2, read.size());
		hero = (Unit) read.elementAt(0);
		assertEquals(3, hero.gridX);
		assertEquals(5, hero.gridY);
		assertEquals(50, hero.hp);
		assertEquals(2, hero.addApPerTurn);
		// heroExp 10 gives level 1, and type 2 at level 1 its stats and icon
		assertEquals(1, hero.level);
		assertEquals(65, hero.maxHp);
		assertEquals(8, hero.maxMv);
		assertEquals(12, hero.attack);
		assertEquals(10, hero.icon);
		enemy = (Unit) read.elementAt(1);
		assertEquals(1, enemy.team);
		assertEquals(1, enemy.level);
		assertEquals(20, enemy.attack);
		assertEquals(12, enemy.icon);
		// heroExp is static, so the 10 set above is taken back for later tests.
		Unit.heroExp[3] = 0;
	}
	
	@Test
	public void eventRecordsReadAndWriteTheSameLayout() throws Exception
	{
		unit(4, 0, 0, 0);
		byte[] script = records(new int[][] {{20, 0, 10300, 4, 5, 4, 23}, {18, 10305, 30, 4, 0, 0, 0}, {14, 70, 10000, 2, 4, 0, 0}});
		// Five trailing zero bytes are less than one record; only three events are expected, so a
		// partial record at the end is dropped.
		byte[] shortTail = new byte[script.length + 5];
		System.arraycopy(script, 0, shortTail, 0, script.length);
		ScheduledEvent.readEvents(new ByteArrayInputStream(shortTail));
		assertEquals(3, ScheduledEvent.events.size());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for (int i = 0; i < 3; i++)
		{
			ScheduledEvent.writeTo(data, event(i));
		}
		// Writing the three events back must give the script's bytes exactly, trailing zero
		// included.
		assertArrayEquals(script, bytes.toByteArray());
	}
	
	@Test
	public void getStatAndSetStatByAttribute()
	{
		Unit unit = unit(9, 1, 0, 0);
		unit.hp = 120;
		assertEquals(120, Unit.getStat(9, 1));
		assertEquals(999, Unit.getStat(8, 1));
		assertEquals(999, Unit.getStat(9, 17));
		assertFalse(Unit.setStat(8, 1, 5));
		assertFalse(Unit.setStat(9, 17, 5));
		// 0 to 7 add and wrap at the byte range; 8 to 16 set
		assertTrue(Unit.setStat(9, 1, 10));
		// 120 + 10 = 130, which as a byte is 130 - 256 = -126.
		assertEquals(-126, unit.hp);
		Unit.setStat(9, 8, 1);
		assertEquals(1, Unit.getStat(9, 8));
		Unit.setStat(9, 13, 4);
		assertEquals(4, unit.gridX);
		assertEquals(64, unit.pixelX);
	}
	
	@Test
	public void movementSpreadsItsTilesOverItsFrames() throws Exception
	{
		Unit unit = unit(1, 0, 0, 0);
		// 3 tiles right in 14 frames: trimmed to 12, the tile changes on the middle frame of each
		ScheduledEvent.readEvents(new ByteArrayInputStream(records(new int[][] {{2, 0, 14, 1, 1, 3, 0}})));
		ScheduledEvent walk = event(0);
		// Each frame adds 4 pixels; gridX is (frame + 1) / 4, so it turns 1 on frame 3, 2 on frame
		// 7 and 3 on frame 11, and the event is finished only after frame 12.
		for (int frame = 1; frame <= 12; frame++)
		{
			assertTrue(ScheduledEvent.finished.isEmpty());
			ScheduledEvent.execute(walk);
			assertEquals(frame * 4, unit.pixelX);
			assertEquals((frame + 1) / 4, unit.gridX);
		}
		assertTrue(ScheduledEvent.finished.contains(walk));
		assertEquals(1, unit.direction);
	}
	
	@Test
	public void triggersReleaseOnlyTheirBand() throws Exception
	{
		Unit first = unit(4, 0, 7, 4);
		unit(5, 0, 0, 0);
		// a choice of ids 4 and 5 owns 10300-10399 and 10400-10499; an area 2 wide and 3 high at
		// (5,4) owns 10600-10699
		ScheduledEvent.readEvents(new ByteArrayInputStream(records(new int[][] {{14, 0, 10300, 2, 4, 0, 0},
				{25, 10340, 0, 1, 0, 0, 0}, {25, 10420, 0, 2, 0, 0, 0}, {25, 10520, 0, 3, 0, 0, 0},
				{20, 0, 10600, 4, 5, 4, 23}, {25, 10610, 0, 4, 0, 0, 0}})));
		ScheduledEvent.execute(event(0));
		assertTrue(Unit.awaitingKey);
		assertSame(first, Unit.choices[0]);
		Unit.selectedIndex = 1;
		Unit.keyConfirmed = true;
		// Index 1 picks id 5, so only the event in 10400-10499 drops by 10400, from 10420 to 20,
		// below 10000 where the canvas runs it.
		ScheduledEvent.execute(event(0));
		assertEquals(10340, event(1).startTime);
		assertEquals(20, event(2).startTime);
		assertEquals(10520, event(3).startTime);
		assertFalse(Unit.awaitingKey);
		// Unit 4 at (7,4) lies outside the area, so nothing is released yet.
		ScheduledEvent.execute(event(4));
		assertEquals(10610, event(5).startTime);
		Unit.setStat(4, 13, 6);
		Unit.setStat(4, 14, 6);
		// At (6,6) the unit is inside, and 10610 drops by 10600 to 10.
		ScheduledEvent.execute(event(4));
		assertEquals(10, event(5).startTime);
	}
	
	@Test
	public void skillsDoWhatTheirDescriptionSays()
	{
		Unit caster = unit(1, 0, 2, 2);
		caster.attack = 15;
		caster.maxMv = 6;
		// 强击 twice: +5 attack once, for 4 turn starts; 加速 keeps its own counter
		cast(100, caster, caster);
		cast(100, caster, caster);
		cast(103, caster, caster);
		assertEquals(20, caster.attack);
		assertEquals(4, caster.addApPerTurn);
		assertEquals(8, caster.maxMv);
		assertEquals(4, caster.addMvPerTurn);
		assertEquals(15, caster.sp);
		// 修理 heals 30 at most, and no more than is missing
		Unit friend = unit(2, 0, 2, 3);
		cast(106, caster, friend);
		// 20 hp were missing, less than 30, so hp stops at the maximum of 70.
		assertEquals(70, friend.hp);
		friend.hp = 30;
		cast(106, caster, friend);
		assertEquals(60, friend.hp);
		// 轰炸 hits the enemies of the 3x3 around the target within 2 tiles of the caster
		Unit target = unit(7, 1, 3, 3);
		Unit near = unit(8, 1, 4, 4);
		Unit far = unit(9, 1, 5, 4);
		caster.sp = 10;
		cast(107, caster, target);
		assertEquals(40, target.hp);
		assertEquals(40, near.hp);
		// far at (5,4) lies outside the 3x3 around (3,3), and friend, though inside it, is on team
		// 0; each enemy hit loses 10.
		assertEquals(50, far.hp);
		assertEquals(60, friend.hp);
		assertEquals(0, caster.sp);
	}
}
