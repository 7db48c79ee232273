/*
 * Holds the battle units and the state they share: a static units list that the find methods
 * search by id or grid cell, a cursor with pixel coordinates, and per-unit stats. readUnits reads
 * a count byte and then one record per unit through loadUnitFromStream. That method raises hero
 * levels from heroExp, calls applyStats to set team, type, level and base stats from the id, and
 * then picks icon and rangeClass. writeUnit writes records in the same field order. getStat and
 * setStat reach a unit's fields by a numeric attribute code, giving 999 or false when the id or
 * code is unknown.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class Unit
{
	
	/**
	 * Searched in insertion order by findById, findAt and findOnTile; each returns the first
	 * match, so with duplicate ids or stacked units the later ones are not reached.
	 */
	public static Vector units = new Vector();
	
	public static boolean awaitingKey = false;
	public static boolean keyConfirmed = false;
	public static int selectedIndex = 0;
	public static int choiceCount = 0;
	public static Unit[] choices = null;
	public static boolean battleFlag = false;
	public static int sentenceLeft = 0;
	public static int sentenceTotal = 0;
	public static int stageIndex = 0;
	public static int maxPowerLimit = 51;
	public static boolean sentenceShown = false;
	public static int scoreBonus = 0;
	public static int sentenceSpeed = 0;
	public static int speakerId = 0;
	public static int roundCount = 0;
	public static int spareFlag = 0;
	/**
	 * SKILL_NAMES and SKILL_DESC both hold ten entries.
	 */
	public static final String[] SKILL_NAMES = {"强击 10","连击 15","强震 5","加速 5","入侵 5"
										  ,"火炎 10","修理 5","轰炸 10","喷射 10","修复 20"};
	public static final String[] SKILL_DESC = {
		"提高自身攻击力5点持续3回合",
		"对一个单位目标进行2次攻击",
		"对一个单位目标造成15点伤害",
		"移动力+1持续3回合",
		"攻击一个单位目标并造成其连续3个回合都下降5点生命",
		"对站在一列3个位置上的敌人造成25点伤害",
		"对我方一个单位补充30点生命",
		"对攻击范围内的3X3格所有敌方造成10点伤害",
		"使我方一个单位移动力全满",
		"使有效范围内的4个格中的我方补充40点生命"};
	public static int playerCount;
	// 0 for units on the map; the cursor is created with 2
	public byte kind;
	/**
	 * Created with kind 2, so findAt and findOnTile, which require kind 0, never return the
	 * cursor.
	 */
	public static Unit cursor = new Unit((byte) 2);
	public static Unit hoverUnit = null;
	public static Unit targetUnit = null;
	public byte id;
	public byte icon;
	public byte team;
	public byte gridX;
	public byte gridY;
	public int pixelX;
	public int pixelY;
	public byte direction;
	public int animFrame;
	public int moveFrame;
	public boolean visible = true;
	public int tempAttackBonus = 0;
	public int tempDefenceBonus = 0;
	public int tempMoveBonus = 0;
	public int tempRangeBonus = 0;
	public byte hp;
	public byte maxHp;
	public byte sp;
	public byte maxSp;
	public byte mv;
	public byte maxMv;
	public byte type;
	public byte level;
	private byte exp;
	public byte attack;
	public byte defence;
	public Unit linkedUnit = null;
	public static byte[][] mapData = null;
	public byte addHpPerTurn;
	public byte addMvPerTurn;
	public byte addApPerTurn;
	public byte rangeClass;
	public byte extraStat;
	/**
	 * Experience of the six heroes, indexed by id minus 1; loadUnitFromStream reads it to raise a
	 * hero's level.
	 */
	public static byte[] heroExp = { 0, 0, 0, 0, 0, 0 };
	public String name;
	public static Unit selectedUnit;
	
	/**
	 * Linear scan comparing the byte id with the int argument; null when no unit has that id,
	 * which getStat and setStat turn into 999 or false.
	 */
	public static Unit findById(int targetId)
	{
		for (Enumeration e = units.elements(); e.hasMoreElements();)
		{
			Unit unit = (Unit) e.nextElement();
			if (unit.id == targetId)
			{
				return unit;
			}
		}
		return null;
	}
	
	/**
	 * Only kind 0 units count. filter 0 matches a unit of team 0 or 2 and filter 1 a unit of team
	 * 1; a unit on the cell that does not fit the filter is skipped and the scan goes on, so null
	 * comes back when no unit there fits.
	 */
	public static Unit findAt(byte gx, byte gy, byte filter)
	{
		for (Enumeration e = units.elements(); e.hasMoreElements();)
		{
			Unit unit = (Unit) e.nextElement();
			if (unit.kind == 0)
			{
				if ((unit.gridX == gx) && (unit.gridY == gy))
				{
					if ((unit.team == 0) || (unit.team == 2))
					{
						if (filter == 0)
						{
							return unit;
						}
					} else if ((unit.team == 1) && (filter == 1))
					{
						return unit;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Any team counts. The first match in units order is returned.
	 */
	public static Unit findOnTile(int gx, int gy)
	{
		for (Enumeration e = units.elements(); e.hasMoreElements();)
		{
			Unit unit = (Unit) e.nextElement();
			if ((unit.gridX == gx) && (unit.gridY == gy) && (unit.kind == 0))
			{
				return unit;
			}
		}
		return null;
	}
	
	
	
	/**
	 * Reads one record in the field order writeUnit writes; the UTF string is read and discarded.
	 * On a read error the exception is printed and the partly filled unit is still processed and
	 * returned, with unread fields at their defaults.
	 */
	private static Unit loadUnitFromStream(DataInputStream stream)
	{
		// Kind 0, so the find methods treat it as a map unit.
		Unit unit = new Unit((byte) 0);
		try
		{
			unit.id = stream.readByte();
			unit.icon = stream.readByte();
			stream.readUTF();
			unit.hp = stream.readByte();
			unit.maxHp = stream.readByte();
			unit.sp = stream.readByte();
			unit.maxSp = stream.readByte();
			unit.mv = stream.readByte();
			unit.maxMv = stream.readByte();
			unit.type = stream.readByte();
			unit.level = stream.readByte();
			unit.exp = stream.readByte();
			unit.attack = stream.readByte();
			unit.defence = stream.readByte();
			unit.visible = stream.readBoolean();
			unit.gridX = stream.readByte();
			unit.gridY = stream.readByte();
			unit.team = stream.readByte();
			unit.direction = stream.readByte();
			unit.addHpPerTurn = stream.readByte();
			unit.addMvPerTurn = stream.readByte();
			unit.addApPerTurn = stream.readByte();
			System.out.println("read:id=" + unit.id);
			System.out.println("read:icon=" + unit.icon);
			System.out.println("read:hp=" + unit.hp);
			System.out.println("read:maxHp=" + unit.maxHp);
			System.out.println("read:sp=" + unit.sp);
			System.out.println("read:maxSp=" + unit.maxSp);
			System.out.println("read:move=" + unit.mv);
			System.out.println("read:maxMove=" + unit.maxMv);
			System.out.println("read:type=" + unit.type);
			System.out.println("read:level=" + unit.level);
			System.out.println("read:exp=" + unit.exp);
			System.out.println("read:attack=" + unit.attack);
			System.out.println("read:defence=" + unit.defence);
			System.out.println("read:visible=" + unit.visible);
			System.out.println("read:gx=" + unit.gridX);
			System.out.println("read:gy=" + unit.gridY);
			System.out.println("read:team=" + unit.team);
			System.out.println("read:dir=" + unit.direction);
			System.out.println("read:addHPturn=" + unit.addHpPerTurn);
			System.out.println("read:addMPturn=" + unit.addMvPerTurn);
			System.out.println("read:addAPturn=" + unit.addApPerTurn);
			System.gc();
		} catch (Exception e)
		{
			System.out.println("error Player.fromByte: " + e);
		}
		// hero experience thresholds raise the level
		if ((unit.id >= 1) && (unit.id <= heroExp.length))
		{
			// The two checks run in order, so heroExp 35 first sets level 1 and then level 2;
			// below 10 the level read from the stream stays.
			if (heroExp[unit.id - 1] >= 10)
			{
				unit.level = 1;
			}
			if (heroExp[unit.id - 1] >= 30)
			{
				unit.level = 2;
			}
		}
		// applyStats overwrites the level of ids above 6 from their id range, so the icon choice
		// below has to come after it.
		applyStats(unit);
		// Heroes 1 to 6 pick one of three icons by level, so id 4 at level 1 gets icon 10; ids
		// above 6 get one icon per id range, using the same ranges as applyStats.
		if (unit.id == 1)
		{
			if (unit.level == 0)
			{
				unit.icon = 0;
			} else if (unit.level == 1)
			{
				unit.icon = 1;
			} else
			{
				unit.icon = 2;
			}
		} else if (unit.id == 2)
		{
			if (unit.level == 0)
			{
				unit.icon = 3;
			} else if (unit.level == 1)
			{
				unit.icon = 4;
			} else
			{
				unit.icon = 5;
			}
		} else if (unit.id == 3)
		{
			if (unit.level == 0)
			{
				unit.icon = 3;
			} else if (unit.level == 1)
			{
				unit.icon = 4;
			} else
			{
				unit.icon = 5;
			}
		} else if (unit.id == 4)
		{
			if (unit.level == 0)
			{
				unit.icon = 9;
			} else if (unit.level == 1)
			{
				unit.icon = 10;
			} else
			{
				unit.icon = 11;
			}
		} else if (unit.id == 5)
		{
			if (unit.level == 0)
			{
				unit.icon = 6;
			} else if (unit.level == 1)
			{
				unit.icon = 7;
			} else
			{
				unit.icon = 8;
			}
		} else if (unit.id == 6)
		{
			if (unit.level == 0)
			{
				unit.icon = 6;
			} else if (unit.level == 1)
			{
				unit.icon = 7;
			} else
			{
				unit.icon = 8;
			}
		} else if ((unit.id > 6) && (unit.id < 11))
		{
			unit.icon = 12;
		} else if ((unit.id > 10) && (unit.id < 15))
		{
			unit.icon = 14;
		} else if ((unit.id > 14) && (unit.id < 19))
		{
			unit.icon = 16;
		} else if ((unit.id > 18) && (unit.id < 23))
		{
			unit.icon = 12;
		} else if ((unit.id > 22) && (unit.id < 27))
		{
			unit.icon = 14;
		} else if ((unit.id > 26) && (unit.id < 31))
		{
			unit.icon = 16;
		} else if ((unit.id > 30) && (unit.id < 35))
		{
			unit.icon = 13;
		} else if ((unit.id > 34) && (unit.id < 39))
		{
			unit.icon = 15;
		} else if ((unit.id > 38) && (unit.id < 43))
		{
			unit.icon = 17;
		} else if (unit.id == 43)
		{
			unit.icon = 12;
		} else if (unit.id == 44)
		{
			unit.icon = 17;
		} else if (unit.id == 45)
		{
			// Every icon below is kept in 0..17 so that the rangeClass table after it covers it.
			unit.icon = 13;
		}
		// If icon falls outside 0..17, rangeClass keeps its earlier value, which is 0 for a new
		// unit.
		if ((unit.icon >= 0) && (unit.icon <= 2))
		{
			// Hero icons group in threes and the others in pairs; id 20 gets icon 12, which falls
			// in 12..13 and gives rangeClass 4.
			unit.rangeClass = 0;
		} else if ((unit.icon >= 3) && (unit.icon <= 5))
		{
			unit.rangeClass = 1;
		} else if ((unit.icon >= 6) && (unit.icon <= 8))
		{
			unit.rangeClass = 2;
		} else if ((unit.icon >= 9) && (unit.icon <= 11))
		{
			unit.rangeClass = 3;
		} else if ((unit.icon >= 12) && (unit.icon <= 13))
		{
			unit.rangeClass = 4;
		} else if ((unit.icon >= 14) && (unit.icon <= 15))
		{
			unit.rangeClass = 5;
		} else if ((unit.icon >= 16) && (unit.icon <= 17))
		{
			unit.rangeClass = 6;
		}
		return unit;
	}
	
	/**
	 * Sets team 1 for any id above 6, then type (and, for ids above 6, level) from the id, then
	 * attack, maxMv, maxSp and maxHp from the level and type pair; hp, sp, mv and defence are not
	 * touched. For example id 36 gets level 2 and type 1, so attack 25, maxMv 8, maxSp 15, maxHp
	 * 80. Heroes 1 to 6 keep their incoming level. For an id outside 1..45 only the stats table
	 * runs, on the unit's existing level and type; a level or type outside 0..2 leaves those four
	 * stats unchanged.
	 */
	public static final void applyStats(Unit unit)
	{
		if (unit.id > 6)
		{
			unit.team = 1;
		}
		if (unit.id == 1)
		{
			unit.type = 0;
		} else if (unit.id == 2)
		{
			unit.type = 0;
		} else if (unit.id == 3)
		{
			unit.type = 0;
		} else if (unit.id == 4)
		{
			unit.type = 2;
		} else if (unit.id == 5)
		{
			unit.type = 1;
		} else if (unit.id == 6)
		{
			unit.type = 1;
		} else if ((unit.id > 6) && (unit.id < 11))
		{
			unit.level = 0;
			unit.type = 0;
		} else if ((unit.id > 10) && (unit.id < 15))
		{
			unit.level = 0;
			unit.type = 1;
		} else if ((unit.id > 14) && (unit.id < 19))
		{
			unit.level = 0;
			unit.type = 2;
		} else if ((unit.id > 18) && (unit.id < 23))
		{
			unit.level = 1;
			unit.type = 0;
		} else if ((unit.id > 22) && (unit.id < 27))
		{
			unit.level = 1;
			unit.type = 1;
		} else if ((unit.id > 26) && (unit.id < 31))
		{
			unit.level = 1;
			unit.type = 2;
		} else if ((unit.id > 30) && (unit.id < 35))
		{
			unit.level = 2;
			unit.type = 0;
		} else if ((unit.id > 34) && (unit.id < 39))
		{
			unit.level = 2;
			unit.type = 1;
		} else if ((unit.id > 38) && (unit.id < 43))
		{
			unit.level = 2;
			unit.type = 2;
		} else if (unit.id == 43)
		{
			unit.level = 1;
			unit.type = 0;
		} else if (unit.id == 44)
		{
			unit.level = 2;
			unit.type = 2;
		} else if (unit.id == 45)
		{
			unit.level = 2;
			unit.type = 0;
		}
		if (unit.level == 0)
		{
			if (unit.type == 0)
			{
				unit.attack = 15;
				unit.maxMv = 6;
				unit.maxSp = 10;
				unit.maxHp = 70;
			} else if (unit.type == 1)
			{
				unit.attack = 15;
				unit.maxMv = 6;
				unit.maxSp = 10;
				unit.maxHp = 60;
			} else if (unit.type == 2)
			{
				unit.attack = 10;
				unit.maxMv = 6;
				unit.maxSp = 20;
				unit.maxHp = 55;
			}
		} else if (unit.level == 1)
		{
			if (unit.type == 0)
			{
				unit.maxMv = 8;
				unit.attack = 20;
				unit.maxSp = 15;
				unit.maxHp = 85;
			} else if (unit.type == 1)
			{
				unit.maxMv = 6;
				unit.attack = 20;
				unit.maxSp = 10;
				unit.maxHp = 70;
			} else if (unit.type == 2)
			{
				unit.maxMv = 8;
				unit.attack = 12;
				unit.maxSp = 30;
				unit.maxHp = 65;
			}
		} else if (unit.level == 2)
		{
			if (unit.type == 0)
			{
				unit.maxMv = 10;
				unit.attack = 25;
				unit.maxSp = 20;
				unit.maxHp = 100;
			} else if (unit.type == 1)
			{
				unit.maxMv = 8;
				unit.attack = 25;
				unit.maxSp = 15;
				unit.maxHp = 80;
			} else if (unit.type == 2)
			{
				unit.maxMv = 8;
				unit.attack = 15;
				unit.maxSp = 40;
				unit.maxHp = 75;
			}
		}
	}
	
	/**
	 * Names follow the same id ranges as applyStats; ids 43 and 45 share a name, and any id
	 * outside 1..45 gives "??".
	 */
	public static String nameForId(int id)
	{
		if (id == 1) return "纳里斯";
		if (id == 2) return "布拉特";
		if (id == 3) return "塔库恩";
		if (id == 4) return "维奥拉";
		if (id == 5) return "巴修";
		if (id == 6) return "帕妮罗";
		if ((id > 6) && (id < 11)) return "突击者";
		if ((id > 10) && (id < 15)) return "狙击手";
		if ((id > 14) && (id < 19)) return "修理师";
		if ((id > 18) && (id < 23)) return "突袭者";
		if ((id > 22) && (id < 27)) return "狙杀者";
		if ((id > 26) && (id < 31)) return "维修师";
		if ((id > 30) && (id < 35)) return "冲击者";
		if ((id > 34) && (id < 39)) return "猎杀者";
		if ((id > 38) && (id < 43)) return "防护者";
		if (id == 43) return "伊格尔";
		if (id == 44) return "威利";
		if (id == 45) return "伊格尔";
		return "??";
	}
	
	/**
	 * Any icon not listed here, including negative ones, maps to 17.
	 */
	public static int nextLevelIcon(int icon)
	{
		// Steps each icon chain one level: 0 to 1 to 2, 3 to 4 to 5, 6 to 7 to 8, 9 to 10 to 11,
		// 12 to 13, and 14 to 15.
		if (icon == 0) return 1;
		if (icon == 1) return 2;
		if (icon == 3) return 4;
		if (icon == 4) return 5;
		if (icon == 6) return 7;
		if (icon == 7) return 8;
		if (icon == 9) return 10;
		if (icon == 10) return 11;
		if (icon == 12) return 13;
		if (icon == 14) return 15;
		return 17;
	}
	
	/**
	 * Writes the record loadUnitFromStream reads, field for field; the one-space UTF string fills
	 * the slot that reader discards. An exception is printed and swallowed, so the stream may end
	 * with a partial record.
	 */
	public static void writeUnit(DataOutputStream stream, Unit unit)
	{
		try
		{
			stream.writeByte(unit.id);
			stream.writeByte(unit.icon);
			stream.writeUTF(" ");
			stream.writeByte(unit.hp);
			stream.writeByte(unit.maxHp);
			stream.writeByte(unit.sp);
			stream.writeByte(unit.maxSp);
			stream.writeByte(unit.mv);
			stream.writeByte(unit.maxMv);
			stream.writeByte(unit.type);
			stream.writeByte(unit.level);
			stream.writeByte(unit.exp);
			stream.writeByte(unit.attack);
			stream.writeByte(unit.defence);
			stream.writeBoolean(unit.visible);
			stream.writeByte(unit.gridX);
			stream.writeByte(unit.gridY);
			stream.writeByte(unit.team);
			stream.writeByte(unit.direction);
			stream.writeByte(unit.addHpPerTurn);
			stream.writeByte(unit.addMvPerTurn);
			stream.writeByte(unit.addApPerTurn);
		} catch (Exception e)
		{
			System.out.println("error Player.toByte: " + e);
		}
	}
	
	/**
	 * Reads a signed count byte, then that many unit records, and closes both streams. The result
	 * is a new Vector, separate from the static units list. A count byte above 127 reads negative
	 * and yields an empty Vector; on any error the units read so far are returned.
	 */
	public static Vector readUnits(InputStream input)
	{
		Vector units = new Vector();
		try
		{
			DataInputStream dinput = new DataInputStream(input);
			byte count = dinput.readByte();
			System.out.println("maxPlayer=" + count);
			for (int i = 0; i < count; i++)
			{
				Unit unit = loadUnitFromStream(dinput);
				units.addElement(unit);
			}
			dinput.close();
			input.close();
			System.gc();
		} catch (Exception e)
		{
			System.out.println("error fromStream: " + e);
		}
		return units;
	}
	
	/**
	 * unit must be non-null, since its grid position is read at once; the cursor jumps to that
	 * cell.
	 */
	public static void setSelectedUnit(Unit unit)
	{
		selectedUnit = unit;
		cursor.gridX = selectedUnit.gridX;
		cursor.gridY = selectedUnit.gridY;
		// Each cell is 16 pixels, so gridX = 3 gives pixelX = 48.
		cursor.pixelX = (cursor.gridX << 4);
		cursor.pixelY = (cursor.gridY << 4);
	}
	
	/**
	 * Clears the selection so getCursorX and getCursorY fall back to the cursor's own pixel
	 * position.
	 */
	public static void setCursor(byte x, byte y)
	{
		selectedUnit = null;
		cursor.gridX = x;
		cursor.gridY = y;
		cursor.pixelX = (cursor.gridX << 4);
		cursor.pixelY = (cursor.gridY << 4);
	}
	
	/**
	 * While a unit is selected, the cursor follows that unit's pixelX, so it tracks the unit as it
	 * moves.
	 */
	public static int getCursorX()
	{
		if (selectedUnit != null) return selectedUnit.pixelX;
		return cursor.pixelX;
	}
	
	public static int getCursorY()
	{
		if (selectedUnit != null) return selectedUnit.pixelY;
		return cursor.pixelY;
	}
	
	public Unit(byte kind)
	{
		this.kind = kind;
	}
	
	/**
	 * Maps an attribute code to a field and widens the byte to int, so negative values come back
	 * negative. Code 8 gives 0 for visible and 1 for hidden, the same coding setStat takes. 999
	 * means no unit with that id or an unknown code.
	 */
	public static int getStat(int unitId, int attr)
	{
		Unit unit = findById(unitId);
		if (unit == null) return 999;
		byte result;
		switch (attr)
		{
		case 0:
			result = unit.exp;
			break;
		case 1:
			result = unit.hp;
			break;
		case 2:
			result = unit.sp;
			break;
		case 3:
			result = unit.mv;
			break;
		case 4:
			result = unit.type;
			break;
		case 5:
			result = unit.level;
			break;
		case 6:
			result = unit.attack;
			break;
		case 7:
			result = unit.defence;
			break;
		case 8:
			if (unit.visible)
			{
				result = 0;
			} else
			{
				result = 1;
			}
			break;
		case 9:
			result = unit.direction;
			break;
		case 10:
			result = unit.maxHp;
			break;
		case 11:
			result = unit.maxSp;
			break;
		case 12:
			result = unit.maxMv;
			break;
		case 13:
			result = unit.gridX;
			break;
		case 14:
			result = unit.gridY;
			break;
		case 15:
			result = unit.icon;
			break;
		case 16:
			result = unit.extraStat;
			break;
		default:
			return 999;
		}
		return result;
	}
	
	
	/**
	 * Codes 0 to 7 add value to the field while 9 to 16 replace it; both narrow to byte, so hp 120
	 * plus 10 wraps to -126. Code 8 hides the unit only when value is 1. Returns false when the id
	 * is not found or the code is unknown, true otherwise.
	 */
	public static boolean setStat(int unitId, int attr, int value)
	{
		Unit unit = findById(unitId);
		if (unit == null) return false;
		switch (attr)
		{
		case 0:
			unit.exp += value;
			break;
		case 1:
			unit.hp += value;
			break;
		case 2:
			unit.sp += value;
			break;
		case 3:
			unit.mv += value;
			break;
		case 4:
			unit.type += value;
			break;
		case 5:
			unit.level += value;
			break;
		case 6:
			unit.attack += value;
			break;
		case 7:
			unit.defence += value;
			break;
		case 8:
			if (value == 1)
			{
				unit.visible = false;
			} else
			{
				unit.visible = true;
			}
			break;
		case 9:
			unit.direction = (byte) value;
			break;
		case 10:
			unit.maxHp = (byte) value;
			break;
		case 11:
			unit.maxSp = (byte) value;
			break;
		case 12:
			unit.maxMv = (byte) value;
			break;
		// Changing gridX or gridY also updates pixelX or pixelY, so the pixel position stays on the grid.
		case 13:
			unit.gridX = (byte) value;
			unit.pixelX = (unit.gridX << 4);
			break;
		case 14:
			unit.gridY = (byte) value;
			unit.pixelY = (unit.gridY << 4);
			break;
		case 15:
			unit.icon = (byte) value;
			break;
		case 16:
			unit.extraStat = (byte) value;
			break;
		default:
			return false;
		}
		return true;
	}
}
