import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The battle screen: the main menu, the frame loop that runs ScheduledEvent, stage loading, the
 * drawing, the player's commands and the enemy's turn.
 */
public class BattleCanvas extends Canvas implements Runnable
{
	public static boolean quit = false;
	private static final int STAGE_COUNT = 2;
	private static final String[] MAIN_MENU = {"开始游戏", "继续游戏", "帮助", "退出"};
	private static final String[] ACTION_MENU = {"攻击", "技能", "待机"};
	private static final String[] MAP_MENU = {"结束回合", "存档"};
	private static final int[] TEAM_COLOURS = {0x2050e0, 0xd03030, 0x30a030};
	// What the keys act on.
	static final int MENU = 0;
	static final int MAP = 1;
	static final int ACTIONS = 2;
	static final int SKILLS = 3;
	static final int TARGET = 4;
	static final int MAP_OPTIONS = 5;
	static final int ENEMY = 6;
	static final int OVER = 7;
	static int state = MENU;
	static int menuIndex = 0;
	// The team-0 unit that takes the next command, the skill it casts (-1 attacks) and the units
	// that have acted this turn.
	static Unit actor = null;
	static int skill = -1;
	static Vector acted = new Vector();
	// The unit whose attack or skill came last, credited with the enemies it defeats.
	static Unit lastActor = null;
	// The enemies still to move this turn (null until its turn start), and the one that attacks
	// once its walk ends.
	static Vector enemies = null;
	static Unit attacker = null;
	private static GameMidlet midlet;
	private static int cols;
	private static int rows;
	
	public BattleCanvas(GameMidlet midlet)
	{
		BattleCanvas.midlet = midlet;
		cols = getWidth() >> 4;
		rows = (getHeight() - 16) >> 4;
	}
	
	public void startGame()
	{
		mainMenu();
		new Thread(this).start();
	}
	
	public static void mainMenu()
	{
		open(MENU);
	}
	
	public void run()
	{
		while (!quit)
		{
			frame();
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(50);
			} catch (InterruptedException e)
			{
			}
		}
	}
	
	private static void open(int newState)
	{
		state = newState;
		menuIndex = 0;
	}
	
	private static void over(String title, String text)
	{
		state = OVER;
		midlet.showMessage(title, text);
	}
	
	/**
	 * One frame: every event below 10000 runs once, the finished ones leave events, and when
	 * nothing is busy the defeated units leave the map and the battle goes on.
	 */
	synchronized void frame()
	{
		if ((state == MENU) || (state == OVER))
		{
			return;
		}
		Vector events = ScheduledEvent.events;
		int count = events.size();
		for (int i = 0; i < count; i++)
		{
			ScheduledEvent ev = (ScheduledEvent) events.elementAt(i);
			if (ev.startTime < 10000)
			{
				ScheduledEvent.execute(ev);
			}
		}
		for (Enumeration e = ScheduledEvent.finished.elements(); e.hasMoreElements();)
		{
			events.removeElement(e.nextElement());
		}
		ScheduledEvent.finished.removeAllElements();
		if (busy())
		{
			return;
		}
		for (int i = Unit.units.size() - 1; i >= 0; i--)
		{
			Unit unit = (Unit) Unit.units.elementAt(i);
			if ((unit.kind == 0) && (unit.hp <= 0))
			{
				Unit.units.removeElementAt(i);
				if ((unit.team == 1) && (lastActor != null) && (lastActor.id >= 1) && (lastActor.id <= 6))
				{
					int exp = (Unit.heroExp[lastActor.id - 1] += 10);
					if ((exp == 10) || (exp == 30))
					{
						ScheduledEvent levelUp = new ScheduledEvent((byte) 26, 0, 0);
						levelUp.actor = lastActor;
						events.addElement(levelUp);
					}
				}
			}
		}
		if (busy())
		{
			return;
		}
		if (count(1) == 0)
		{
			Unit.stageIndex++;
			if (Unit.stageIndex < STAGE_COUNT)
			{
				loadStage(Unit.stageIndex);
			} else
			{
				over("胜利", "全部关卡已通过");
			}
		} else if (count(0) == 0)
		{
			over("失败", "我方全部被击败");
		} else if (state == ENEMY)
		{
			enemyStep();
		}
	}
	
	/**
	 * An event below 10000 that is not one of the triggers 16, 20, 21 and 22 is still playing.
	 */
	static boolean busy()
	{
		for (Enumeration e = ScheduledEvent.events.elements(); e.hasMoreElements();)
		{
			ScheduledEvent ev = (ScheduledEvent) e.nextElement();
			if ((ev.startTime < 10000) && (ev.kind != 16) && (ev.kind != 20) && (ev.kind != 21) && (ev.kind != 22))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts the units of kind 0 on the team, or on every team for -1.
	 */
	private static int count(int team)
	{
		int count = 0;
		for (Enumeration e = Unit.units.elements(); e.hasMoreElements();)
		{
			Unit unit = (Unit) e.nextElement();
			if ((unit.kind == 0) && ((team == -1) || (unit.team == team)))
			{
				count++;
			}
		}
		return count;
	}
	
	private static int distance(Unit unit, int x, int y)
	{
		return Math.abs(unit.gridX - x) + Math.abs(unit.gridY - y);
	}
	
	static void loadStage(int stage)
	{
		begin(BattleCanvas.class.getResourceAsStream("/unit" + stage + ".dat"),
				BattleCanvas.class.getResourceAsStream("/event" + stage + ".dat"));
	}
	
	private static void begin(InputStream unitData, InputStream eventData)
	{
		Unit.units = Unit.readUnits(unitData);
		for (Enumeration e = Unit.units.elements(); e.hasMoreElements();)
		{
			Unit unit = (Unit) e.nextElement();
			unit.pixelX = (unit.gridX << 4);
			unit.pixelY = (unit.gridY << 4);
		}
		ScheduledEvent.readEvents(eventData);
		ScheduledEvent.finished.removeAllElements();
		Unit.setCursor((byte) 0, (byte) 0);
		Unit.roundCount = 0;
		newRound();
	}
	
	/**
	 * A round: turn start for teams 0 and 2, then the player's turn.
	 */
	private static void newRound()
	{
		Unit.roundCount++;
		turnStart(0);
		turnStart(2);
		acted.removeAllElements();
		actor = null;
		open(MAP);
	}
	
	/**
	 * The per-turn counters drop by one: skill 104's drain takes 5 hp while its counter is still
	 * above 0, and the boosts of skills 100 and 103 end when theirs reaches 0. Then mv refills.
	 */
	private static void turnStart(int team)
	{
		for (Enumeration e = Unit.units.elements(); e.hasMoreElements();)
		{
			Unit unit = (Unit) e.nextElement();
			if ((unit.kind != 0) || (unit.team != team))
			{
				continue;
			}
			if ((unit.addHpPerTurn > 0) && (--unit.addHpPerTurn > 0))
			{
				unit.hp -= 5;
			}
			if ((unit.addApPerTurn > 0) && (--unit.addApPerTurn == 0))
			{
				unit.attack -= 5;
			}
			if ((unit.addMvPerTurn > 0) && (--unit.addMvPerTurn == 0))
			{
				unit.maxMv -= 2;
			}
			unit.mv = unit.maxMv;
		}
	}
	
	private static void endPlayerTurn()
	{
		actor = null;
		enemies = null;
		attacker = null;
		state = ENEMY;
	}
	
	/**
	 * Walks the unit with a horizontal and then a vertical leg, 4 frames a tile; mv drops by 2 a
	 * tile.
	 */
	private static void walk(Unit unit, int x, int y)
	{
		int dx = x - unit.gridX;
		int dy = y - unit.gridY;
		int tilesX = Math.abs(dx);
		int tilesY = Math.abs(dy);
		ScheduledEvent.events.addElement(new ScheduledEvent((byte) 2, 0, unit, (byte) ((dx > 0) ? 1 : 3), tilesX, tilesX * 4));
		ScheduledEvent.events.addElement(new ScheduledEvent((byte) 2, tilesX * 4, unit, (byte) ((dy > 0) ? 2 : 0), tilesY, tilesY * 4));
		unit.mv -= 2 * (tilesX + tilesY);
	}
	
	/**
	 * Starts an attack (skill -1: kind 12 for type 1, else kind 10) or skill 100 + index on the
	 * target, facing it; the cursor stays on the target.
	 */
	private static void act(Unit unit, Unit target, int skill)
	{
		byte kind = (byte) ((skill >= 0) ? 100 + skill : ((unit.type == 1) ? 12 : 10));
		ScheduledEvent ev = new ScheduledEvent(kind, 0, 0);
		ev.actor = unit;
		ev.posX = target.gridX - 1;
		ev.posY = target.gridY - 1;
		unit.linkedUnit = target;
		if (target.gridY < unit.gridY)
		{
			unit.direction = 0;
		} else if (target.gridX > unit.gridX)
		{
			unit.direction = 1;
		} else if (target.gridY > unit.gridY)
		{
			unit.direction = 2;
		} else if (target.gridX < unit.gridX)
		{
			unit.direction = 3;
		}
		lastActor = unit;
		Unit.setCursor(target.gridX, target.gridY);
		ScheduledEvent.events.addElement(ev);
	}
	
	private static void endAction()
	{
		acted.addElement(actor);
		actor = null;
		open(MAP);
		for (Enumeration e = Unit.units.elements(); e.hasMoreElements();)
		{
			Unit unit = (Unit) e.nextElement();
			if ((unit.kind == 0) && (unit.team == 0) && !acted.contains(unit))
			{
				return;
			}
		}
		endPlayerTurn();
	}
	
	private static Unit nearestFoe(Unit enemy)
	{
		Unit nearest = null;
		for (Enumeration e = Unit.units.elements(); e.hasMoreElements();)
		{
			Unit unit = (Unit) e.nextElement();
			if ((unit.kind == 0) && (unit.team != 1)
					&& ((nearest == null) || (distance(enemy, unit.gridX, unit.gridY) < distance(enemy, nearest.gridX, nearest.gridY))))
			{
				nearest = unit;
			}
		}
		return nearest;
	}
	
	/**
	 * The first call, once the player's last action has played, is the enemy's turn start. Then
	 * one enemy a call: it walks to the empty tile within reach nearest to the nearest hero or
	 * ally, and on the next call attacks it when next to it. With no enemy left a new round
	 * begins.
	 */
	private static void enemyStep()
	{
		if (enemies == null)
		{
			turnStart(1);
			enemies = new Vector();
			for (Enumeration e = Unit.units.elements(); e.hasMoreElements();)
			{
				Unit unit = (Unit) e.nextElement();
				if ((unit.kind == 0) && (unit.team == 1))
				{
					enemies.addElement(unit);
				}
			}
			return;
		}
		if (attacker != null)
		{
			Unit target = nearestFoe(attacker);
			if ((target != null) && (distance(attacker, target.gridX, target.gridY) == 1))
			{
				act(attacker, target, -1);
			}
			attacker = null;
			return;
		}
		if (enemies.isEmpty())
		{
			newRound();
			return;
		}
		Unit enemy = (Unit) enemies.elementAt(0);
		enemies.removeElementAt(0);
		Unit target = nearestFoe(enemy);
		if (!Unit.units.contains(enemy) || (target == null))
		{
			return;
		}
		int bestX = enemy.gridX;
		int bestY = enemy.gridY;
		int best = distance(target, bestX, bestY);
		for (int x = 0; x < cols; x++)
		{
			for (int y = 0; y < rows; y++)
			{
				if ((best > 1) && (distance(enemy, x, y) <= enemy.mv / 2) && (distance(target, x, y) < best)
						&& (Unit.findOnTile(x, y) == null))
				{
					best = distance(target, x, y);
					bestX = x;
					bestY = y;
				}
			}
		}
		if ((bestX != enemy.gridX) || (bestY != enemy.gridY))
		{
			walk(enemy, bestX, bestY);
		}
		attacker = enemy;
	}
	
	private static String[] menu()
	{
		switch (state)
		{
		case MENU:
			return MAIN_MENU;
		case ACTIONS:
			return ACTION_MENU;
		case SKILLS:
			return Unit.SKILL_NAMES;
		case MAP_OPTIONS:
			return MAP_MENU;
		}
		return null;
	}
	
	protected synchronized void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		if (state != MENU)
		{
			if (Unit.awaitingKey)
			{
				if ((Unit.choices != null) && (action == UP) && (Unit.selectedIndex > 0))
				{
					Unit.selectedIndex--;
				} else if ((Unit.choices != null) && (action == DOWN) && (Unit.selectedIndex < Unit.choiceCount - 1))
				{
					Unit.selectedIndex++;
				} else if (action == FIRE)
				{
					Unit.keyConfirmed = true;
				}
				return;
			}
			if ((state == ENEMY) || (state == OVER) || busy())
			{
				return;
			}
		}
		String[] items = menu();
		if (items != null)
		{
			if (action == UP)
			{
				menuIndex = (menuIndex + items.length - 1) % items.length;
			} else if (action == DOWN)
			{
				menuIndex = (menuIndex + 1) % items.length;
			} else if ((action == LEFT) && (state != MENU))
			{
				open((state == SKILLS) ? ACTIONS : MAP);
			} else if (action == FIRE)
			{
				choose(menuIndex);
			}
			return;
		}
		int x = Unit.getCursorX() >> 4;
		int y = Unit.getCursorY() >> 4;
		if (action == FIRE)
		{
			fire(x, y);
			return;
		}
		if (action == UP)
		{
			y--;
		} else if (action == DOWN)
		{
			y++;
		} else if (action == LEFT)
		{
			x--;
		} else if (action == RIGHT)
		{
			x++;
		}
		if ((x >= 0) && (x < cols) && (y >= 0) && (y < rows))
		{
			Unit.setCursor((byte) x, (byte) y);
		}
	}
	
	private static void choose(int index)
	{
		if (state == MENU)
		{
			if (index == 0)
			{
				Unit.stageIndex = 0;
				for (int i = 0; i < Unit.heroExp.length; i++)
				{
					Unit.heroExp[i] = 0;
				}
				loadStage(0);
			} else if (index == 1)
			{
				continueGame();
			} else if (index == 2)
			{
				StringBuffer help = new StringBuffer("方向键：移动光标，菜单中选择\n确定键：选择单位、移动、行动\n左键：菜单中返回\n");
				for (int i = 0; i < Unit.SKILL_NAMES.length; i++)
				{
					help.append(Unit.SKILL_NAMES[i]).append("：").append(Unit.SKILL_DESC[i]).append("\n");
				}
				midlet.showMessage("帮助", help.toString());
			} else
			{
				midlet.exit();
			}
		} else if (state == ACTIONS)
		{
			if (index == 0)
			{
				skill = -1;
				state = TARGET;
			} else if (index == 1)
			{
				open(SKILLS);
			} else
			{
				endAction();
			}
		} else if (state == SKILLS)
		{
			// The number in a skill's name is its sp cost.
			String name = Unit.SKILL_NAMES[index];
			if (actor.sp >= Integer.parseInt(name.substring(name.indexOf(' ') + 1)))
			{
				skill = index;
				state = TARGET;
			}
		} else if (index == 0)
		{
			endPlayerTurn();
		} else
		{
			save();
		}
	}
	
	/**
	 * FIRE on a tile of the map: chooses the actor, walks it, opens the action or map menu, or
	 * takes the target of the attack or skill.
	 */
	private static void fire(int x, int y)
	{
		Unit unit = Unit.findOnTile(x, y);
		if (state == TARGET)
		{
			// Skills 0, 3, 6, 8 and 9 take the actor itself or a unit of teams 0 and 2.
			boolean friendly = (skill == 0) || (skill == 3) || (skill == 6) || (skill == 8) || (skill == 9);
			if ((unit != null) && (distance(actor, x, y) <= 1) && ((unit.team == 1) != friendly))
			{
				act(actor, unit, skill);
				endAction();
			} else
			{
				open(ACTIONS);
			}
		} else if ((unit != null) && (unit == actor))
		{
			open(ACTIONS);
		} else if ((unit != null) && (unit.team == 0) && !acted.contains(unit))
		{
			actor = unit;
			Unit.setSelectedUnit(unit);
		} else if ((unit == null) && (actor == null))
		{
			open(MAP_OPTIONS);
		} else if ((unit == null) && (distance(actor, x, y) <= actor.mv / 2))
		{
			walk(actor, x, y);
		} else if (unit == null)
		{
			actor = null;
		}
	}
	
	/**
	 * Record store "save": record 1 the stage index and heroExp, record 2 the units of the map,
	 * record 3 the pending events.
	 */
	private static void save()
	{
		try
		{
			try
			{
				RecordStore.deleteRecordStore("save");
			} catch (Exception e)
			{
			}
			RecordStore store = RecordStore.openRecordStore("save", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeByte(Unit.stageIndex);
			data.write(Unit.heroExp);
			addRecord(store, bytes);
			data.writeByte(count(-1));
			for (Enumeration e = Unit.units.elements(); e.hasMoreElements();)
			{
				Unit unit = (Unit) e.nextElement();
				if (unit.kind == 0)
				{
					Unit.writeUnit(data, unit);
				}
			}
			addRecord(store, bytes);
			for (Enumeration e = ScheduledEvent.events.elements(); e.hasMoreElements();)
			{
				ScheduledEvent.writeTo(data, (ScheduledEvent) e.nextElement());
			}
			addRecord(store, bytes);
			store.closeRecordStore();
			over("存档", "已存档");
		} catch (Exception e)
		{
			System.out.println("error save: " + e);
		}
	}
	
	private static void addRecord(RecordStore store, ByteArrayOutputStream bytes) throws Exception
	{
		byte[] record = bytes.toByteArray();
		store.addRecord(record, 0, record.length);
		bytes.reset();
	}
	
	private static void continueGame()
	{
		RecordStore store;
		try
		{
			store = RecordStore.openRecordStore("save", false);
		} catch (Exception e)
		{
			midlet.showMessage("继续游戏", "没有存档");
			return;
		}
		try
		{
			byte[] head = store.getRecord(1);
			Unit.stageIndex = head[0];
			System.arraycopy(head, 1, Unit.heroExp, 0, Unit.heroExp.length);
			byte[] pending = store.getRecord(3);
			begin(new ByteArrayInputStream(store.getRecord(2)), new ByteArrayInputStream((pending == null) ? new byte[0] : pending));
			store.closeRecordStore();
		} catch (Exception e)
		{
			System.out.println("error continue: " + e);
		}
	}
	
	protected void paint(Graphics g)
	{
		int width = getWidth();
		int height = getHeight();
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		if (state != MENU)
		{
			g.setColor(0x204020);
			for (int x = 0; x <= cols; x++)
			{
				g.drawLine(x << 4, 0, x << 4, rows << 4);
			}
			for (int y = 0; y <= rows; y++)
			{
				g.drawLine(0, y << 4, cols << 4, y << 4);
			}
			Vector units = Unit.units;
			Unit[] shown;
			synchronized (units)
			{
				shown = new Unit[units.size()];
				units.copyInto(shown);
			}
			for (int i = 0; i < shown.length; i++)
			{
				drawUnit(g, shown[i]);
			}
			g.setColor(0xffff00);
			g.drawRect(Unit.getCursorX(), Unit.getCursorY(), 15, 15);
			Unit under = Unit.findOnTile(Unit.getCursorX() >> 4, Unit.getCursorY() >> 4);
			if (under != null)
			{
				g.setColor(0xffffff);
				g.drawString(Unit.nameForId(under.id) + " " + under.hp + "/" + under.maxHp + " " + under.sp + "/" + under.maxSp + " " + under.mv,
						1, height - 16, Graphics.TOP | Graphics.LEFT);
			}
			drawWaits(g);
		}
		String[] items = menu();
		if (items != null)
		{
			box(g, items, menuIndex);
		}
	}
	
	private static void drawUnit(Graphics g, Unit unit)
	{
		if (!unit.visible)
		{
			return;
		}
		int x = unit.pixelX;
		int y = unit.pixelY;
		if (unit.kind == 0)
		{
			x += unit.animFrame;
			g.setColor(TEAM_COLOURS[unit.team]);
			g.fillRect(x + 1, y + 1, 14, 14);
			if (unit.extraStat == 1)
			{
				g.setColor(0xffff00);
				g.drawRect(x, y, 15, 15);
			}
			g.setColor(0xffffff);
			g.drawString(Unit.nameForId(unit.id).substring(0, 1), x + 8, y + 1, Graphics.TOP | Graphics.HCENTER);
			if (unit.hp > 0)
			{
				g.setColor(0x00ff00);
				g.fillRect(x + 1, y + 14, unit.hp * 14 / unit.maxHp, 2);
			}
		} else if (unit.kind == 3)
		{
			g.setColor(0xffffff);
			g.fillArc(x + 5, y + 5, 6, 6, 0, 360);
		} else if ((unit.kind == 4) && (unit.name != null))
		{
			g.setColor(0xffffff);
			g.drawString(unit.name, x + 8, y, Graphics.TOP | Graphics.HCENTER);
		} else if (unit.kind == 5)
		{
			g.setColor(0xff8000);
			g.drawRect(unit.tempAttackBonus << 4, unit.tempDefenceBonus << 4, (unit.tempMoveBonus << 4) - 1, (unit.tempRangeBonus << 4) - 1);
		} else if (unit.kind == 6)
		{
			g.setColor(0x80ffff);
			g.drawArc(x + 2, y + 2, 12, 12, 0, 360);
		}
	}
	
	/**
	 * The sentence box of kind 18, the dialogue of kind 7 and the choice of kind 14.
	 */
	private void drawWaits(Graphics g)
	{
		Unit speaker = Unit.selectedUnit;
		Unit listener = Unit.hoverUnit;
		Unit[] choices = Unit.choices;
		if (Unit.sentenceShown && (listener != null))
		{
			int bottom = box(g, new String[] {Unit.nameForId(listener.id)}, -1);
			if (Unit.sentenceTotal > 0)
			{
				g.setColor(0x00ff00);
				g.fillRect(12, bottom - 4, (getWidth() - 24) * Unit.sentenceLeft / Unit.sentenceTotal, 3);
			}
		} else if (Unit.awaitingKey && (choices != null))
		{
			String[] names = new String[choices.length];
			for (int i = 0; i < names.length; i++)
			{
				names[i] = (choices[i] == null) ? "??" : Unit.nameForId(choices[i].id);
			}
			box(g, names, Unit.selectedIndex);
		} else if (Unit.awaitingKey && (speaker != null) && (listener != null))
		{
			box(g, new String[] {Unit.nameForId(speaker.id) + " -> " + Unit.nameForId(listener.id)}, -1);
		}
	}
	
	/**
	 * Draws the lines in a box in the middle of the screen, the selected one in yellow, and
	 * returns the box's bottom.
	 */
	private int box(Graphics g, String[] lines, int selected)
	{
		int lineHeight = g.getFont().getHeight();
		int top = (getHeight() - lines.length * lineHeight) / 2;
		int bottom = top + lines.length * lineHeight + 6;
		g.setColor(0x000060);
		g.fillRect(8, top - 3, getWidth() - 16, bottom - top);
		g.setColor(0xffffff);
		g.drawRect(8, top - 3, getWidth() - 17, bottom - top - 1);
		for (int i = 0; i < lines.length; i++)
		{
			g.setColor((i == selected) ? 0xffff00 : 0xffffff);
			g.drawString(lines[i], getWidth() / 2, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
		return bottom;
	}
}
