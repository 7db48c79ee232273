/*
 * Loads a script of fixed 10-byte records into the shared events list, and each call to execute
 * advances one event by a single frame, adding finished events to the shared finished list. Every
 * kind first counts startTime down to zero; the kind then decides what happens: tile movement
 * split into per-frame pixel steps, blinking, rising text popups, timed speech, menu and key
 * waits, stat writes, skill effects, and gates that release other events. Gates and skills act
 * only through the two Vectors and static Unit fields. A gate shifts the startTime of waiting
 * events that sit in a 100-wide window at its baseTime, and skills append new events with their
 * own delays. readData fills kind-specific fields from the raw bytes, and moving kinds need
 * initMovement to run before stepMovement.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 開始時刻を待って実行されるスクリプトイベント
 */
public final class ScheduledEvent {

	/**
	 * Every scheduled event; gate and wait kinds scan this list to shift the startTime of the
	 * others, and readEvents clears and refills it.
	 */
	public static Vector events = new Vector();
	/**
	 * Events that reached their end are appended here; execute itself never removes them from
	 * events.
	 */
	public static Vector finished = new Vector();
	/**
	 * Selects the branch in execute and the field mapping in readData.
	 */
	public byte kind;
	/**
	 * Frames left before the event acts; each execute call lowers it by one while it is positive.
	 * Values far above normal delays park an event until a gate subtracts its baseTime.
	 */
	public int startTime;
	/**
	 * Raw 16-bit value from the record, read per kind as a frame count, a gate's baseTime, the
	 * value for a stat write or the playerCount for kind 23.
	 */
	private short duration;
	/**
	 * model, direction, range and extra are raw record bytes whose meaning depends on kind: unit
	 * ids, coordinates, a stat number, a compare operator, a threshold or a packed area size.
	 */
	private byte model;
	private byte direction;
	private byte range;
	private byte extra;
	/** 一次オブジェクト */
	public Unit target = null;
	/**
	 * Frames still to run; for movement this is the frames of travel.
	 */
	private int remaining = 0;
	/**
	 * Per-kind phase counter: the blink toggle for kind 1, the offset index for kind 3, the frames
	 * until the next flip for kind 7, and the frame within a tile for movement.
	 */
	public int step = 0;
	// 浮き上がり表示の縦オフセット
	private static int[] moveOffsets = { -5, -3, -1, 0, 0, 1, 3, 5, 0, 0 };
	/**
	 * Tiles to travel along moveDir.
	 */
	private int distance;
	/**
	 * turnStep is the frame within a tile on which the grid coordinate changes, stepCount the
	 * frames per tile (one when a tile or more is covered per frame), stepSize the pixels per
	 * frame and stepDelta the tiles added on the turn frame; initMovement sets all four.
	 */
	private int turnStep;
	private int stepCount;
	private int stepSize;
	private int stepDelta;
	/** 二次オブジェクト */
	public Unit actor = null;
	/**
	 * 0 up, 1 right, 2 down, 3 left, as used by stepMovement.
	 */
	private byte moveDir;
	/**
	 * Set to 1 once a kind's one-time setup has run: the cursor snap for kind 6 and the unit spawn
	 * for kind 19.
	 */
	private int started = 0;
	/**
	 * posX and posY with width and height describe a tile rectangle: the area a kind 20 gate
	 * watches, or the marker a kind 19 event spawns.
	 */
	public int posX;
	public int posY;
	private int height;
	private int width;

	/**
	 * Icon given to the marker unit that kind 19 spawns.
	 */
	private byte spriteType = 8;
	/**
	 * Start of the startTime window a gate releases: on success every event with startTime in
	 * [baseTime, baseTime+100) has baseTime subtracted. Example: with baseTime 1000, an event at
	 * 1030 becomes 30 and starts 30 frames later, while one at 1100 stays parked.
	 */
	private int baseTime;

	// 種別 24 で縦横二段の移動を組み立てる作業領域
	private static int verticalStart;
	private static byte verticalDir;
	private static byte verticalDistance;

	/**
	 * データの保存
	 */
	public static void writeTo(DataOutputStream dos, ScheduledEvent p) {
		// Writes one 10-byte record: kind, then startTime and duration as big-endian shorts, the
		// four raw bytes and one zero pad, the layout readEvents and fromBytes read back.
		// startTime is cut to 16 bits; an I/O error is only printed.
		try {
			dos.writeByte(p.kind);
			dos.writeShort(p.startTime);
			dos.writeShort(p.duration);
			dos.writeByte(p.model);
			dos.writeByte(p.direction);
			dos.writeByte(p.range);
			dos.writeByte(p.extra);
			dos.writeByte(0);
		} catch (Exception e) {
			System.out.println("error Player.toByte: " + e);
		}
	}

	// データをコンバート
	private static ScheduledEvent fromBytes(byte[] barray) {
		System.out.println("fromByte");
		// Byte 0 is the kind; the next nine go to readData, which consumes eight and ignores the
		// pad byte. The result of readData is dropped, so on a read failure the event keeps its
		// constructor defaults.
		ScheduledEvent ctrl = new ScheduledEvent(barray[0], 0, 0);
		byte[] tmpary = new byte[9];
		System.arraycopy(barray, 1, tmpary, 0, 9);
		readData(tmpary, ctrl);
		return ctrl;
	}

	// 1フレーム分イベントを進める
	public static void execute(ScheduledEvent current) {
		// Each case begins with the startTime countdown; break and return both leave execute,
		// since nothing follows the switch.
		switch (current.kind) {
		case 23:
			ScheduledEvent p23 = current;
			if (p23.startTime > 0) {
				p23.startTime--;
				break;
			}
			// After the delay, remaining counts down: 12 frames when duration was non-zero,
			// otherwise the event ends on its first active frame. Then duration is copied into
			// Unit.playerCount.
			p23.remaining--;
			if (p23.remaining <= 0) {
				finished.addElement(p23);
				Unit.playerCount = p23.duration;
			}
			return;

		case 18:
			ScheduledEvent p18 = current;
			if (p18.startTime > 0) {
				p18.startTime--;
				break;
			}
			// The speaker unit is shown while the text runs; a null actor means readData found no
			// unit for the id.
			if (p18.actor != null) {
				Unit.hoverUnit = p18.actor;
				Unit.sentenceShown = true;
			} else {
				System.out.println("BUG: sentence is null");
			}
			// sentenceTotal holds the highest remaining seen while this runs and is reset to 0 when it
			// ends.
			if (Unit.sentenceTotal < p18.remaining) {
				Unit.sentenceTotal = p18.remaining;
			}
			// Countdown speed: sentenceSpeed 0 drains one per frame and 1 drains two per frame. 2
			// and 3 flip into each other, so the count drains one every second frame. Example: 60
			// ends in 30 frames with 1 and in about 120 with 2.
			if (Unit.sentenceSpeed == 0) {
				p18.remaining--;
			} else if (Unit.sentenceSpeed == 1) {
				p18.remaining -= 2;
			} else if (Unit.sentenceSpeed == 2) {
				Unit.sentenceSpeed = 3;
			} else if (Unit.sentenceSpeed == 3) {
				Unit.sentenceSpeed = 2;
				p18.remaining--;
			}
			// sentenceLeft mirrors the countdown every frame; at zero all shared sentence state is
			// cleared, so the next kind 18 starts from scratch.
			Unit.sentenceLeft = p18.remaining;
			if (p18.remaining <= 0) {
				p18.actor = null;
				Unit.hoverUnit = null;
				Unit.sentenceShown = false;
				Unit.sentenceTotal = 0;
				finished.addElement(p18);
			}
			return;

		case 6:
			ScheduledEvent p6 = current;
			if (p6.startTime > 0) {
				p6.startTime--;
				// A zero-length move, such as the horizontal leg of kind 24 when the columns
				// already match, finishes while it is still waiting.
				if (p6.remaining <= 0) {
					finished.addElement(p6);
				}
				break;
			}
			// On the first active frame the cursor jumps to the selected unit's tile before the
			// move starts.
			if (p6.started == 0) {
				if (Unit.selectedUnit != null) {
					Unit.setCursor(Unit.selectedUnit.gridX, Unit.selectedUnit.gridY);
				}
				p6.started = 1;
			}
			if (stepMovement(p6)) {
				finished.addElement(p6);
			}
			return;
		case 19:
			ScheduledEvent p19 = current;
			if (p19.startTime > 0) {
				p19.startTime--;
				break;
			}
			p19.remaining--;
			// The first active frame spawns a marker built with code 5 that carries the rectangle
			// in its temp bonus fields and the icon from spriteType; later frames count remaining
			// down and then remove it. Example: remaining 16 keeps it for 15 frames after the
			// spawn.
			if (p19.started == 0) {
				p19.started = 1;
				p19.actor = new Unit((byte) 5);
				p19.actor.tempMoveBonus = p19.width;
				p19.actor.tempRangeBonus = p19.height;
				p19.actor.tempAttackBonus = p19.posX;
				p19.actor.tempDefenceBonus = p19.posY;
				p19.actor.icon = p19.spriteType;
				Unit.units.addElement(p19.actor);
				break;
			}
			if (p19.remaining <= 0) {
				Unit.units.removeElement(p19.actor);
				finished.addElement(p19);
			}
			return;
		case 21:
			ScheduledEvent p21 = current;
			if (p21.startTime > 0) {
				p21.startTime--;
				break;
			}
			byte secondId = p21.direction;
			byte firstId = p21.model;
			// The gate ends without releasing anything if either unit id has no unit.
			Unit firstUnit = Unit.findById(firstId);
			if (firstUnit == null) {
				finished.addElement(p21);
				break;
			}
			Unit secondUnit = Unit.findById(secondId);
			if (secondUnit == null) {
				finished.addElement(p21);
				break;
			}
			int distX = firstUnit.gridX - secondUnit.gridX;
			if (distX < 0) {
				distX = -distX;
			}
			int distY = firstUnit.gridY - secondUnit.gridY;
			if (distY < 0) {
				distY = -distY;
			}
			// A Manhattan distance of 1 or less means the same tile or orthogonal neighbours:
			// (3,4) and (4,4) give 1 and release, while (3,4) and (4,5) give 2 and keep waiting.
			int manhattan = distX + distY;
			// 隣接したら待機中の後続イベントを起動する
			if (manhattan <= 1) {
				Enumeration waiting = events.elements();
				while (waiting.hasMoreElements()) {
					ScheduledEvent other = (ScheduledEvent) waiting.nextElement();
					if (other.startTime >= p21.baseTime && other.startTime < p21.baseTime + 100) {
						other.startTime -= p21.baseTime;
					}
				}
				finished.addElement(p21);
			}
			return;
		case 20:
			ScheduledEvent p20 = current;
			if (p20.startTime > 0) {
				p20.startTime--;
				break;
			}
			byte watchedId = p20.model;
			Unit watched = Unit.findById(watchedId);
			if (watched == null) {
				finished.addElement(p20);
				break;
			}
			// Half-open rectangle: posX 4 with width 2 matches gridX 4 and 5 only. A missing
			// watched unit ends the gate without a release.
			if (watched.gridX >= p20.posX && watched.gridX < p20.posX + p20.width
					&& watched.gridY >= p20.posY && watched.gridY < p20.posY + p20.height) {
				// 範囲内に入ったら待機中の後続イベントを起動する
				Enumeration inArea = events.elements();
				while (inArea.hasMoreElements()) {
					ScheduledEvent other = (ScheduledEvent) inArea.nextElement();
					if (other.startTime >= p20.baseTime && other.startTime < p20.baseTime + 100) {
						other.startTime -= p20.baseTime;
					}
				}
				finished.addElement(p20);
			}
			return;
		case 22:
			ScheduledEvent p22 = current;
			if (p22.startTime > 0) {
				p22.startTime--;
				break;
			}
			byte limit = p22.model;

			// Strict comparison: with model 5 the gate opens once roundCount reaches 6.
			if (Unit.roundCount > limit) {
				Enumeration byCount = events.elements();
				while (byCount.hasMoreElements()) {
					ScheduledEvent other = (ScheduledEvent) byCount.nextElement();
					if (other.startTime >= p22.baseTime && other.startTime < p22.baseTime + 100) {
						other.startTime -= p22.baseTime;
					}
				}
				finished.addElement(p22);
			}
			return;

		case 24:
			ScheduledEvent p24 = current;
			if (p24.startTime > 0) {
				p24.startTime--;
				break;
			}
			// The static scratch values are reset here, so nothing carries over from an earlier
			// kind 24.
			verticalStart = 0;
			verticalDir = 0;
			verticalDistance = 0;
			// The move is built for Unit.cursor toward target. A positive offset means the
			// cursor lies right of or below the target, so it moves LEFT (3) or UP (0). Frames
			// equal tiles, so each tile takes one frame.
			int offsetX = Unit.cursor.gridX - p24.target.gridX;
			int offsetY = Unit.cursor.gridY - p24.target.gridY;
			if (offsetX > 0) {
				p24.moveDir = 3;
				p24.distance = (byte) offsetX;
				p24.remaining = p24.distance;
			} else if (offsetX < 0) {
				p24.moveDir = 1;
				p24.distance = (byte) -offsetX;
				p24.remaining = p24.distance;
			}
			// startTime is at most 0 here, so the vertical leg waits exactly the horizontal leg's
			// frame count. Example: cursor (5,3) and target (2,7) give LEFT 3 tiles in 3 frames,
			// then DOWN 4 tiles starting 3 frames later.
			verticalStart = p24.startTime + p24.remaining;
			if (offsetY > 0) {
				verticalDir = 0;
				verticalDistance = (byte) offsetY;
			} else if (offsetY < 0) {
				verticalDir = 2;
				verticalDistance = (byte) -offsetY;
			}
			// 横移動のあとに縦移動
			ScheduledEvent horizontal = new ScheduledEvent((byte) 6, p24.startTime,
					Unit.cursor, p24.moveDir, p24.distance, p24.remaining);
			ScheduledEvent vertical = new ScheduledEvent((byte) 6, verticalStart, Unit.cursor,
					verticalDir, verticalDistance, verticalDistance);
			events.addElement(horizontal);
			events.addElement(vertical);
			finished.addElement(p24);
			return;
		case 1:
			ScheduledEvent p1 = current;
			if (p1.startTime > 0) {
				p1.startTime--;
				if (p1.remaining <= 0) {
					finished.addElement(p1);
				}
				break;
			}
			// step alternates between -1 and 0, hiding and showing the target on alternate frames,
			// and the target is forced visible on the last frame. With remaining 4 the target is
			// hidden, shown, hidden, then shown as the event ends.
			p1.remaining--;
			p1.step--;
			if (p1.step < -1) {
				p1.step = 0;
			}
			if (p1.step < 0) {
				p1.target.visible = false;
			} else {
				p1.target.visible = true;
			}
			if (p1.remaining <= 0) {
				p1.target.visible = true;
				finished.addElement(p1);
			}
			return;
		case 3:
			ScheduledEvent p3 = current;
			if (p3.startTime > 0) {
				p3.startTime--;
				break;
			}
			// The actor is made visible on its first active frame, since popups are created
			// hidden; after the tenth offset the popup unit is removed from Unit.units.
			if (p3.step >= moveOffsets.length) {
				finished.addElement(p3);
				break;
			}
			p3.actor.visible = true;
			p3.actor.pixelY += moveOffsets[p3.step];
			p3.step++;
			if (p3.step >= moveOffsets.length) {
				Unit.units.removeElement(p3.actor);
				finished.addElement(p3);
			}
			return;
		case 16:
			ScheduledEvent p16 = current;
			if (p16.startTime > 0) {
				p16.startTime--;
				break;
			}
			byte targetId = p16.model;
			byte stat = p16.direction;
			byte compareOp = p16.range;
			byte threshold = p16.extra;
			// getStat returning 999 ends the gate without releasing anything.
			int statValue = Unit.getStat(targetId, stat);
			// 999 は取得失敗
			if (statValue == 999) {
				finished.addElement(p16);
				break;
			}
			int met = 0;
			// Operators 0 to 5 are ==, !=, >=, <=, >, <; any other value never matches, so the
			// gate keeps checking every frame. Example: op 2 with threshold 50 and a stat of 60
			// releases.
			switch (compareOp) {
			case 0:
				if (statValue == threshold) {
					met = 1;
				}
				break;
			case 1:
				if (statValue != threshold) {
					met = 1;
				}
				break;
			case 2:
				if (statValue >= threshold) {
					met = 1;
				}
				break;
			case 3:
				if (statValue <= threshold) {
					met = 1;
				}
				break;
			case 4:
				if (statValue > threshold) {
					met = 1;
				}
				break;
			case 5:
				if (statValue < threshold) {
					met = 1;
				}
				break;
			default:
				break;
			}
			if (met == 1) {
				Enumeration pending = events.elements();
				while (pending.hasMoreElements()) {
					ScheduledEvent other = (ScheduledEvent) pending.nextElement();
					if (other.startTime >= p16.baseTime && other.startTime < p16.baseTime + 100) {
						other.startTime -= p16.baseTime;
					}
				}
				finished.addElement(p16);
			}
			return;
		case 7:
			ScheduledEvent p7 = current;
			if (p7.startTime > 0) {
				p7.startTime--;
				break;
			}
			// Each active frame selects the target and flips its animFrame.
			if (p7.target != null) {
				Unit.selectedUnit = p7.target;
				p7.target.animFrame = 1 - p7.target.animFrame;
			}
			if (p7.actor != null) {
				Unit.hoverUnit = p7.actor;
			}
			// With both units set, this runs until Unit.keyConfirmed becomes true. Meanwhile the target's
			// animFrame flips every frame and its extraStat every 10 frames.
			if ((p7.target != null) && (p7.actor != null)) {
				Unit.speakerId = p7.target.id;
				// step counts down 10 frames between extraStat flips, starting with a flip on the
				// first frame.
				if (p7.step == 0) {
					p7.step = 10;
					if (p7.target.extraStat == 0) {
						p7.target.extraStat = 1;
					} else {
						p7.target.extraStat = 0;
					}
				}
				p7.step--;
				if (Unit.keyConfirmed == false) {
					Unit.awaitingKey = true;
					// 待機中のイベントを1フレーム遅らせる
					Enumeration delayed = events.elements();
					while (delayed.hasMoreElements()) {
						ScheduledEvent other = (ScheduledEvent) delayed.nextElement();
						// Parked windows at 10000 or above and events already at 0 are left
						// unchanged.
						if (other.startTime < 10000) {
							if (other.startTime > 0) {
								other.startTime++;
							}
						}
					}
				} else {
					// On confirm every shared wait field is cleared, keyConfirmed included, so the
					// next wait needs a fresh press.
					p7.actor = null;
					Unit.hoverUnit = null;
					Unit.awaitingKey = false;
					Unit.keyConfirmed = false;
					Unit.scoreBonus = 0;
					Unit.speakerId = 0;
					p7.target.extraStat = 0;
					finished.addElement(p7);
				}
				return;
			} else {
				// Without both units this is a plain timer that ends once remaining falls to 1.
				p7.remaining--;
				if (p7.remaining <= 1) {
					p7.actor = null;
					Unit.hoverUnit = null;
					finished.addElement(p7);
				}
			}
			break;
		case 14:
			ScheduledEvent p14 = current;
			if (p14.startTime > 0) {
				p14.startTime--;
				break;
			}
			byte count = p14.model;
			byte firstChoice = p14.direction;
			if (Unit.keyConfirmed == false) {
				// While the wait lasts, the menu size and the choices array are published again
				// every frame.
				Unit.choiceCount = count;
				Unit.awaitingKey = true;
				Unit.choices = new Unit[count];
				// choices takes the units with consecutive ids firstChoice to firstChoice+count-1;
				// an id with no unit leaves a null slot.
				for (int i = 0; i < count; i++) {
					Unit.choices[i] = Unit.findById(firstChoice + i);
				}
				Enumeration delayedAll = events.elements();
				while (delayedAll.hasMoreElements()) {
					ScheduledEvent other = (ScheduledEvent) delayedAll.nextElement();
					// Same one-frame hold on pending countdowns as the kind 7 wait, for as long as
					// no choice is confirmed.
					if (other.startTime < 10000) {
						if (other.startTime > 0) {
							other.startTime++;
						}
					}
				}
			} else {
				Unit.choices = null;
				Unit.keyConfirmed = false;
				Unit.awaitingKey = false;
				Enumeration remainingEvents = events.elements();
				// 選ばれた項目に対応する100刻みの区間だけを起動する
				int chosenStart = p14.baseTime + 100 * Unit.selectedIndex;
				Unit.selectedIndex = 0;
				while (remainingEvents.hasMoreElements()) {
					ScheduledEvent other = (ScheduledEvent) remainingEvents.nextElement();
					// Option i owns the window [baseTime+100*i, baseTime+100*(i+1)), and only the
					// chosen one is shifted. Example: baseTime 2000, choiceCount 3 and
					// selectedIndex 1 give chosenStart 2100, so 2150 becomes 50 while 2050 and
					// 2250 stay parked.
					if (other.startTime >= p14.baseTime && other.startTime < p14.baseTime + 100
							* Unit.choiceCount) {
						if (other.startTime >= chosenStart && other.startTime < chosenStart + 100) {
							other.startTime -= chosenStart;
						}
					}
				}
				Unit.choiceCount = 0;
				finished.addElement(p14);
			}
			return;
		case 17:
			ScheduledEvent p17 = current;
			if (p17.startTime > 0) {
				p17.startTime--;
				break;
			}
			short value = p17.duration;
			byte unitId = p17.model;
			byte mode = p17.direction;
			byte attr = p17.range;
			// Only mode 0 writes value into attribute attr of the unit; any other mode just
			// finishes.
			if (mode == 0) {
				Unit.setStat(unitId, attr, value);
			}
			finished.addElement(p17);
			return;

		case 5:
			ScheduledEvent p5 = current;
			if (p5.startTime > 0) {
				p5.startTime--;
				break;
			}
			// model and direction are taken as the cursor's grid column and row.
			Unit.setCursor(p5.model, p5.direction);
			finished.addElement(p5);
			return;

		case 4:
			ScheduledEvent p4 = current;
			if (p4.startTime > 0) {
				p4.startTime--;
				break;
			}
			Unit.setSelectedUnit(p4.target);
			finished.addElement(p4);
			return;

		case 26:
			ScheduledEvent ev = current;
			if (ev.startTime > 0) {
				ev.startTime--;
				break;
			}
			// Level-up sequence: a 16-frame marker with icon 7 on the actor's tile, a hidden text
			// popup raised by a kind 3 event, and a kind 17 write 8 frames later that sets
			// attribute 15 from Unit.nextLevelIcon of the actor's icon.
			ScheduledEvent flash = new ScheduledEvent((byte) 19, 0, 16);
			flash.posX = ev.actor.gridX;
			flash.posY = ev.actor.gridY;
			flash.width = 1;
			flash.height = 1;
			flash.spriteType = 7;
			events.addElement(flash);
			Unit popup = new Unit((byte) 4);
			popup.gridX = ev.actor.gridX;
			popup.gridY = ev.actor.gridY;
			// Tiles are 16 pixels, so a pixel position is the grid position times 16.
			popup.pixelX = popup.gridX * 16;
			popup.pixelY = popup.gridY * 16;
			popup.name = "升级";
			popup.visible = false;
			Unit.units.addElement(popup);
			ScheduledEvent popupEvent = new ScheduledEvent((byte) 3, 0, 0);
			popupEvent.actor = popup;
			popupEvent.step = 0;
			events.addElement(popupEvent);
			ScheduledEvent statChange = new ScheduledEvent((byte) 17, 8, 0);
			statChange.model = ev.actor.id;
			statChange.duration = (byte) Unit.nextLevelIcon(ev.actor.icon);
			statChange.direction = 0;
			statChange.range = 15;
			events.addElement(statChange);
			finished.addElement(ev);
			return;

		case 10:
		case 100:
		case 12:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
			// Skill kinds: actor is the caster and actor.linkedUnit the target. Each sub-case sets
			// lastString, applies its effect and may queue extra events, while time collects the
			// delay used by the shared popup code after the switch. Kinds 104 and 101 return
			// before reaching that code.
			byte val = current.kind;
			ScheduledEvent p10 = current;
			if (p10.startTime > 0) {
				p10.startTime--;
				return;
			}
			// The caster's extraStat is set to 1 as the skill fires.
			p10.actor.extraStat = 1;

			String lastString = "";
			int time = 0;
			ScheduledEvent ev4 = null;
			ScheduledEvent ev5 = null;
			ScheduledEvent ev6 = null;

			System.out.println("Kind 2 : " + val);
			switch (val) {
			case 104:
				// Queues a kind 12 strike by the same caster with no delay, sets the target's
				// addHpPerTurn counter to 4 and costs 5 sp.
				ev5 = new ScheduledEvent((byte) 12, 0, 0);
				ev5.actor = p10.actor;
				p10.actor.sp -= 5;
				p10.actor.linkedUnit.addHpPerTurn = 4;
				events.addElement(ev5);
				finished.addElement(p10);
				return;
			case 12:
				// The missile starts one tile beside the target, on the side opposite the caster's
				// facing, and a kind 13 move carries it 1 tile in 4 frames onto the target: 4
				// pixels per frame, with the grid updated on the third frame. Example: facing 0
				// (up) places it below the target and moves it up.
				Unit missile = new Unit((byte) 3);
				missile.direction = p10.actor.direction;
				missile.gridX = p10.actor.linkedUnit.gridX;
				missile.gridY = p10.actor.linkedUnit.gridY;
				if (p10.actor.direction == 0) {
					missile.gridY++;
				} else if (p10.actor.direction == 1) {
					missile.gridX--;
				} else if (p10.actor.direction == 2) {
					missile.gridY--;
				} else if (p10.actor.direction == 3) {
					missile.gridX++;
				}
				missile.pixelX = missile.gridX * 16;
				missile.pixelY = missile.gridY * 16;
				missile.icon = 1;
				// Damage is attack minus the target's defence, for example 12 against 5 takes 7.
				lastString = "体 -" + (p10.actor.attack - p10.actor.linkedUnit.defence);
				p10.actor.linkedUnit.hp -= (p10.actor.attack - p10.actor.linkedUnit.defence);
				p10.remaining = moveOffsets.length;
				ScheduledEvent missileEvent = new ScheduledEvent((byte) 13, 0, missile,
						p10.actor.direction, 1, 4);
				Unit.units.addElement(missile);
				events.addElement(missileEvent);
				break;
			case 10:
				// Hit marker on the target tile for 8 frames; damage is attack minus defence, the
				// same as kind 12.
				ev4 = new ScheduledEvent((byte) 19, 0, 8);
				ev4.posX = p10.actor.linkedUnit.gridX;
				ev4.posY = p10.actor.linkedUnit.gridY;
				ev4.width = 1;
				ev4.height = 1;
				ev4.spriteType = 0;
				p10.actor.linkedUnit.hp -= (p10.actor.attack - p10.actor.linkedUnit.defence);
				lastString = "体 -" + (p10.actor.attack - p10.actor.linkedUnit.defence);
				events.addElement(ev4);
				break;
			case 107:
				ev4 = new ScheduledEvent((byte) 19, 0, 8);
				ev4.posX = p10.posX;
				ev4.posY = p10.posY;
				ev4.width = 3;
				ev4.height = 3;
				ev4.spriteType = 4;
				events.addElement(ev4);
				lastString = "体 -10";
				p10.actor.sp -= 10;
				// 3x3 範囲のうち術者から各軸2マス以内のユニットに効果
				for (int x = ev4.posX; x < ev4.posX + 3; x++) {
					for (int y = ev4.posY; y < ev4.posY + 3; y++) {
						if (x == p10.actor.linkedUnit.gridX
								&& y == p10.actor.linkedUnit.gridY) {
							p10.actor.linkedUnit.hp -= 10;
						} else {
							// findAt is given the target's team, so only units of that team are
							// hit.
							Unit hitUnit = Unit.findAt((byte) x, (byte) y, p10.actor.linkedUnit.team);
							if (hitUnit != null) {
								int dx = x - p10.actor.gridX;
								int dy = y - p10.actor.gridY;
								if (dx < 0) {
									dx = -dx;
								}
								if (dy < 0) {
									dy = -dy;
								}
								if (dx <= 2 && dy <= 2) {
									hitUnit.hp -= 10;
									// Each extra hit adds 20 frames, staggering its popup and
									// blink: with two hits they start at 20 and 40, and the
									// target's own popup after the loop at 60.
									time += 20;
									Unit effect = new Unit((byte) 4);
									effect.gridX = (byte) x;
									effect.gridY = (byte) y;
									effect.pixelX = effect.gridX * 16;
									effect.pixelY = effect.gridY * 16;
									effect.name = lastString;
									effect.visible = false;
									Unit.units.addElement(effect);
									ScheduledEvent hitPopup = new ScheduledEvent((byte) 3, time, 0);
									ScheduledEvent blink = new ScheduledEvent((byte) 1, time,
											4);
									blink.target = hitUnit;
									events.addElement(blink);

									hitPopup.actor = effect;
									hitPopup.step = 0;
									events.addElement(hitPopup);
								}
							}
						}
					}
				}
				time += 20;
				break;
			case 100:
				Unit effect = new Unit((byte) 6);
				effect.gridX = p10.actor.linkedUnit.gridX;
				effect.gridY = p10.actor.linkedUnit.gridY;
				effect.pixelX = effect.gridX * 16;
				effect.pixelY = effect.gridY * 16;
				effect.icon = 3;
				lastString = "攻 +5";
				// Attack rises only while no boost is counting (addApPerTurn below 1); recasting
				// just resets the counter to 4.
				if (p10.actor.linkedUnit.addApPerTurn < 1) {
					p10.actor.linkedUnit.attack += 5;
				}
				p10.actor.linkedUnit.addApPerTurn = 4;
				p10.actor.sp -= 10;
				ev6 = new ScheduledEvent((byte) 3, 0, 0);
				ev6.actor = effect;
				ev6.step = 0;
				events.addElement(ev6);
				Unit.units.addElement(effect);
				break;
			case 101:
				ev4 = new ScheduledEvent((byte) 10, 0, 0);
				// Two kind 10 strikes by the same caster, the second 20 frames later. Each
				// produces its own popup, so this case returns before the shared tail.
				ScheduledEvent evRepeat = new ScheduledEvent((byte) 10, 20, 0);
				ev4.actor = p10.actor;
				p10.actor.sp -= 15;
				evRepeat.actor = p10.actor;
				events.addElement(ev4);
				events.addElement(evRepeat);
				finished.addElement(p10);
				return;
			case 102:
				ev4 = new ScheduledEvent((byte) 19, 0, 8);
				ev4.posX = p10.actor.linkedUnit.gridX;
				ev4.posY = p10.actor.linkedUnit.gridY;
				ev4.width = 1;
				ev4.height = 1;
				ev4.spriteType = 4;
				// Fixed 15 damage whatever the defence.
				p10.actor.linkedUnit.hp -= 15;
				p10.actor.sp -= 5;
				lastString = "体 -15";
				events.addElement(ev4);
				break;
			case 103:
				effect = new Unit((byte) 6);
				effect.gridX = p10.actor.linkedUnit.gridX;
				effect.gridY = p10.actor.linkedUnit.gridY;
				effect.pixelX = effect.gridX * 16;
				effect.pixelY = effect.gridY * 16;
				effect.icon = 5;
				lastString = "移 +1";
				// maxMv grows only while no boost is running; recasting just resets the counter
				// to 4.
				if (p10.actor.linkedUnit.addMvPerTurn < 1) {
					p10.actor.linkedUnit.maxMv += 2;
				}
				p10.actor.linkedUnit.addMvPerTurn = 4;
				p10.actor.sp -= 5;
				ev6 = new ScheduledEvent((byte) 3, 0, 0);
				ev6.actor = effect;
				ev6.step = 0;
				events.addElement(ev6);
				Unit.units.addElement(effect);
				break;
			case 105:
				lastString = "体 -25";
				int dx = 0;
				int dy = 0;
				// The missile starts at the cursor, and a kind 13 move takes it 3 tiles in 6
				// frames: 8 pixels per frame, with the grid advanced every second frame.
				missile = new Unit((byte) 3);
				missile.direction = p10.actor.direction;
				missile.gridX = Unit.cursor.gridX;
				missile.gridY = Unit.cursor.gridY;
				missile.pixelX = missile.gridX * 16;
				missile.pixelY = missile.gridY * 16;
				missile.icon = 1;
				Unit.units.addElement(missile);
				p10.remaining = moveOffsets.length;
				missileEvent = new ScheduledEvent((byte) 13, 0, missile, p10.actor.direction, 3, 6);
				events.addElement(missileEvent);
				p10.actor.sp -= 10;
				// 直線上の3マスに順に効果を出す
				int delay = 0;
				// The tile is looked up before the offset advances, so the three tiles checked are
				// the cursor tile and the next two along the facing; direction 0 makes dy
				// negative, which is up.
				for (int i = 0; i < 3; i++) {
					Unit hitUnit = Unit.findAt((byte) (Unit.cursor.gridX + dx),
							(byte) (Unit.cursor.gridY + dy), p10.actor.linkedUnit.team);
					switch (p10.actor.direction) {
					case 0:
						dx = 0;
						dy = dy - 1;
						break;
					case 1:
						dx = dx + 1;
						dy = 0;
						break;
					case 2:
						dx = 0;
						dy = dy + 1;
						break;
					case 3:
						dx = dx - 1;
						dy = 0;
						break;
					}
					// Damage is 25, floored at 0. A hit on the current target replaces linkedUnit
					// with that unit so the shared popup appears over it; other hits get their own
					// popup and blink, each 20 frames after the previous one.
					if (hitUnit != null) {
						if (hitUnit.hp > 25) {
							hitUnit.hp -= 25;
						} else {
							hitUnit.hp = 0;
						}
						if (hitUnit.gridX == p10.actor.linkedUnit.gridX
								&& hitUnit.gridY == p10.actor.linkedUnit.gridY) {
							p10.actor.linkedUnit = hitUnit;
							delay += 20;
						} else {
							effect = new Unit((byte) 4);
							effect.gridX = hitUnit.gridX;
							effect.gridY = hitUnit.gridY;
							effect.pixelX = effect.gridX * 16;
							effect.pixelY = effect.gridY * 16;
							effect.name = lastString;
							effect.visible = false;
							Unit.units.addElement(effect);
							ev6 = new ScheduledEvent((byte) 3, delay, 0);
							ev6.actor = effect;
							ev6.step = 0;
							events.addElement(ev6);
							ev4 = new ScheduledEvent((byte) 1, delay, 4);
							ev4.target = hitUnit;
							events.addElement(ev4);
							delay += 20;
						}
					}
				}
				break;
			case 106:
				effect = new Unit((byte) 6);
				effect.gridX = p10.actor.linkedUnit.gridX;
				effect.gridY = p10.actor.linkedUnit.gridY;
				effect.pixelX = effect.gridX * 16;
				effect.pixelY = effect.gridY * 16;
				effect.icon = 6;
				lastString = "体 +30";
				// Heals the missing hp up to 30: maxHp 100 at hp 85 gains 15.
				int healAmount = p10.actor.linkedUnit.maxHp
						- p10.actor.linkedUnit.hp;
				if (healAmount > 30) {
					healAmount = 30;
				}
				p10.actor.linkedUnit.hp += healAmount;
				p10.actor.sp -= 5;
				ev6 = new ScheduledEvent((byte) 3, 0, 0);
				ev6.actor = effect;
				ev6.step = 0;
				events.addElement(ev6);
				Unit.units.addElement(effect);
				break;
			case 108:
				ev4 = new ScheduledEvent((byte) 19, 0, 24);
				ev4.posX = p10.actor.linkedUnit.gridX;
				ev4.posY = p10.actor.linkedUnit.gridY;
				ev4.width = 1;
				ev4.height = 1;
				ev4.spriteType = 7;
				events.addElement(ev4);
				lastString = "移动力满";
				// Movement points are refilled to maxMv, with a marker that uses icon 7 and lasts
				// 24 frames.
				p10.actor.linkedUnit.mv = p10.actor.linkedUnit.maxMv;
				p10.actor.sp -= 10;
				break;
			case 109:
				lastString = "体 +40";
				p10.actor.sp -= 20;
				// 十字型の範囲で術者からマンハッタン距離2以内を回復
				for (int ix = p10.posX; ix < p10.posX + 3; ix++) {
					for (int iy = p10.posY; iy < p10.posY + 3; iy++) {
						// Only tiles on the middle row or the middle column of the 3x3 are kept, a
						// plus shape of five tiles.
						if ((iy != p10.posY + 1) && (ix != p10.posX + 1)) {
							continue;
						}
						if (p10.actor.linkedUnit.gridX == ix
								&& p10.actor.linkedUnit.gridY == iy) {
							healAmount = p10.actor.linkedUnit.maxHp
									- p10.actor.linkedUnit.hp;
							if (healAmount > 40) {
								healAmount = 40;
							}
							p10.actor.linkedUnit.hp += healAmount;
						} else {
							// findAt uses the caster's team here, so units of that team are
							// healed; each extra heal adds 20 frames of delay, as in kind 107.
							Unit hitUnit = Unit.findAt((byte) ix, (byte) iy, p10.actor.team);
							if (hitUnit != null) {
								int absX = ix - p10.actor.gridX;
								int absY = iy - p10.actor.gridY;
								if (absX < 0) {
									absX = -absX;
								}
								if (absY < 0) {
									absY = -absY;
								}
								if (absX + absY <= 2) {
									healAmount = hitUnit.maxHp - hitUnit.hp;
									if (healAmount > 40) {
										healAmount = 40;
									}
									hitUnit.hp += healAmount;
									time += 20;
									effect = new Unit((byte) 4);
									effect.gridX = (byte) ix;
									effect.gridY = (byte) iy;
									effect.pixelX = effect.gridX * 16;
									effect.pixelY = effect.gridY * 16;
									effect.name = lastString;
									effect.visible = false;
									Unit.units.addElement(effect);
									ev5 = new ScheduledEvent((byte) 3, time, 0);
									ev4 = new ScheduledEvent((byte) 1, time, 4);
									ev4.target = hitUnit;
									events.addElement(ev4);
									ev5.actor = effect;
									ev5.step = 0;
									events.addElement(ev5);
								}
							}
						}
					}
				}
				time += 20;
			}
			// 対象ユニットの上に結果を表示
			Unit resultPopup = new Unit((byte) 4);
			resultPopup.gridX = p10.actor.linkedUnit.gridX;
			resultPopup.gridY = p10.actor.linkedUnit.gridY;
			resultPopup.pixelX = resultPopup.gridX * 16;
			resultPopup.pixelY = resultPopup.gridY * 16;
			resultPopup.name = lastString;
			resultPopup.visible = false;
			Unit.units.addElement(resultPopup);
			// The popup and a 4-frame blink on the target start after time frames, so they follow
			// any staggered hits.
			ev6 = new ScheduledEvent((byte) 3, time, 0);
			ev6.actor = resultPopup;
			ev6.step = 0;
			events.addElement(ev6);
			ev4 = new ScheduledEvent((byte) 1, time, 4);
			ev4.target = p10.actor.linkedUnit;
			events.addElement(ev4);
			// Ten frames after the popup, a kind 17 write sets attribute 16 of the caster to 0.
			ev5 = new ScheduledEvent((byte) 17, time + 10, 0);
			ev5.model = p10.actor.id;
			ev5.duration = 0;
			ev5.direction = 0;
			ev5.range = 16;
			events.addElement(ev5);
			finished.addElement(p10);
			return;
		case 13:
			ScheduledEvent p13 = current;
			// Kind 13 carries an effect unit and removes it from Unit.units when the move ends;
			// kind 2 leaves its unit in place.
			if (stepMovement(p13)) {
				Unit.units.removeElement(p13.actor);
			}
			return;
		case 2:
			stepMovement(current);
			return;

		case 25:
			ScheduledEvent p25 = current;
			if (p25.startTime > 0) {
				p25.startTime--;
				break;
			}
			// model becomes Unit.maxPowerLimit.
			Unit.maxPowerLimit = p25.model;
			finished.addElement(p25);
			return;

		}
	}

	/**
	 * Fills ev from eight big-endian bytes (startTime, duration, model, direction, range, extra),
	 * then maps them onto kind-specific fields. It returns false only if the read throws, which
	 * leaves the later fields unset.
	 */
	private static boolean readData(byte[] barray, ScheduledEvent ev) {
		System.out.println("fromByteData");
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			bais = new ByteArrayInputStream(barray);
			dis = new DataInputStream(bais);
			ev.startTime = dis.readShort();
			ev.duration = dis.readShort();
			ev.model = dis.readByte();
			ev.direction = dis.readByte();
			ev.range = dis.readByte();
			ev.extra = dis.readByte();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e1) {
			}
			try {
				if (bais != null) {
					bais.close();
				}
			} catch (Exception e1) {
			}
		}
		System.out.println("==========================================");
		System.out.println("kind : " + ev.kind);
		System.out.println("control.startTime : " + ev.startTime);
		System.out.println("from b(持续时间) : " + ev.duration);
		System.out.println("from model : " + Unit.findById(ev.model));
		System.out.println("from direction : " + ev.direction);
		System.out.println("from range : " + ev.range);
		switch (ev.kind) {
		case 1:
			ev.remaining = ev.duration;
			// 24 と同じく対象を設定する
		case 24:
			ev.target = Unit.findById(ev.model);
			break;
		case 6:
		case 13:
		case 2:
			// Move kinds: duration is the frame count, model the unit, direction the facing and
			// range the tile distance; initMovement then derives the per-frame steps and may trim
			// remaining.
			ev.remaining = ev.duration;
			ev.actor = Unit.findById(ev.model);
			ev.moveDir = ev.direction;
			ev.distance = ev.range;
			initMovement(ev);
			break;
		case 4:
			ev.target = Unit.findById(ev.model);
			break;
		case 21:
			// Gate kinds keep duration as their baseTime.
			ev.baseTime = ev.duration;
			break;
		case 22:
			ev.baseTime = ev.duration;
			break;
		case 23:
			// Any non-zero duration gives a fixed 12-frame wait; duration itself is what kind 23
			// later copies to playerCount.
			if (ev.duration != 0) {
				ev.remaining = 12;
			} else {
				ev.remaining = 0;
			}
			break;
		case 20:
			ev.baseTime = ev.duration;
			ev.posX = ev.direction;
			ev.posY = ev.range;
			// 十の位が幅、一の位が高さ
			byte size = ev.extra;
			// Example: extra 23 gives width 2 and height 3.
			ev.width = size / 10;
			ev.height = size % 10;
			break;
		case 10:
		case 12:
			ev.actor = Unit.findById(ev.model);
			ev.moveDir = ev.direction;
			break;
		case 18:
			ev.remaining = ev.duration;
			ev.actor = Unit.findById(ev.model);
			break;
		case 14:
			ev.baseTime = ev.duration;
			break;
		case 7:
			ev.remaining = ev.duration;
			ev.target = Unit.findById(ev.model);
			// For kind 7, model is the unit that is selected and animated, and direction the unit
			// shown while waiting.
			ev.actor = Unit.findById(ev.direction);
			break;
		case 16:
			ev.baseTime = ev.duration;
			break;
		case 19:
			ev.remaining = ev.duration;
			// Kind 19 reads the rectangle straight from the four bytes.
			ev.posX = ev.model;
			ev.posY = ev.direction;
			ev.width = ev.range;
			ev.height = ev.extra;
			break;
		}
		return true;
	}

	// 移動量を1フレームあたりの量に分配する
	private static void initMovement(ScheduledEvent ctrl) {
		// Zero distance: there is no pixel step, and turnStep 1 is never reached because step
		// wraps to 0 every frame with stepCount 1, so only the frame count runs.
		if (ctrl.distance == 0) {
			ctrl.step = 0;
			ctrl.turnStep = 1;
			ctrl.stepCount = 1;
			ctrl.stepSize = 0;
			ctrl.stepDelta = 0;
			return;
		}
		// More tiles than frames: every frame moves distance*16/frames pixels and distance/frames
		// tiles. Example: 6 tiles in 3 frames give 32 pixels and 2 tiles per frame. frames must be
		// above 0 here, since it is a divisor.
		if (ctrl.distance > ctrl.remaining) {
			ctrl.stepSize = (ctrl.distance << 4) / ctrl.remaining;
			ctrl.stepCount = 1;
			ctrl.turnStep = 0;
			ctrl.step = 0;
			ctrl.stepDelta = ctrl.distance / ctrl.remaining;
			return;
		}
		// Otherwise frames are trimmed down to a multiple of distance, never below distance. That
		// gives stepCount frames per tile at 16/stepCount pixels, with the grid moving one tile on
		// frame turnStep. Example: 2 tiles in 9 frames become 8 frames, stepCount 4 and 4 pixels
		// per frame, with the grid changing on step 2.
		if (ctrl.remaining % ctrl.distance != 0) {
			ctrl.remaining -= (ctrl.remaining % ctrl.distance);
		}
		if (ctrl.remaining < ctrl.distance) {
			ctrl.remaining = ctrl.distance;
		}
		ctrl.step = 0;
		ctrl.stepCount = ctrl.remaining / ctrl.distance;
		ctrl.turnStep = ctrl.stepCount >> 1;
		ctrl.stepSize = 16 / ctrl.stepCount;
		ctrl.stepDelta = 1;
	}

	/**
	 * Runs one frame of a move set up by initMovement and returns true once remaining reaches 0,
	 * having appended ev to finished; callers in execute may add their own end handling on true.
	 */
	private static boolean stepMovement(ScheduledEvent ev) {
		if (ev.remaining <= 0) {
			finished.addElement(ev);
			return true;
		}
		if (ev.startTime > 0) {
			ev.startTime--;
			// 終了判定
			if (ev.remaining <= 0) {
				finished.addElement(ev);
				return true;
			} else {
				return false;
			}
		}
		ev.actor.direction = ev.moveDir;
		// 0:UP 1:RIGHT 2:DOWN 3:LEFT
		switch (ev.moveDir) {
		case 0:
			ev.actor.pixelY -= ev.stepSize;
			// Pixels move every frame, but the grid coordinate changes only once per tile, on the
			// frame where step equals turnStep.
			if (ev.step == ev.turnStep) {
				ev.actor.gridY -= ev.stepDelta;
			}
			break;
		case 1:
			ev.actor.pixelX += ev.stepSize;

			if (ev.step == ev.turnStep) {
				ev.actor.gridX += ev.stepDelta;
			}
			break;
		case 2:
			ev.actor.pixelY += ev.stepSize;
			if (ev.step == ev.turnStep) {
				ev.actor.gridY += ev.stepDelta;
			}
			break;
		case 3:
			ev.actor.pixelX -= ev.stepSize;
			if (ev.step == ev.turnStep) {
				ev.actor.gridX -= ev.stepDelta;
			}
			break;
		}
		// step wraps at stepCount, so it marks the frame within the current tile.
		ev.step++;
		if (ev.step >= ev.stepCount) {
			ev.step = 0;
		}
		ev.remaining--;
		// 2フレームごとに歩行アニメを切り替える
		if ((ev.remaining & 1) == 0) {
			// Only units whose moveFrame is 0 get the walking flip.
			if (ev.actor.moveFrame == 0) {
				ev.actor.animFrame = 1 - ev.actor.animFrame;
			}
		}
		// 終了判定
		if (ev.remaining <= 0) {
			finished.addElement(ev);
			return true;
		}
		return false;
	}

	/**
	 * Plain event: only kind, delay and frame count are set, and callers fill the actor, target or
	 * area fields themselves.
	 */
	public ScheduledEvent(byte k, int st, int rem) {
		kind = k;
		startTime = st;
		remaining = rem;
	}

	// 移動
	public ScheduledEvent(byte k, int st, Unit unit, byte d, int dist, int frames) {
		// Move event; initMovement runs at once, so remaining may be trimmed to a multiple of
		// dist.
		kind = k;
		startTime = st;
		actor = unit;
		moveDir = d;
		distance = dist;
		remaining = frames;
		initMovement(this);
	}

	// ストリームから10バイト単位でイベントを読み込む
	public static void readEvents(InputStream i) {
		// Replaces the event list with one event per 10-byte record until the stream ends.
		System.out.println("readControl");
		events.removeAllElements();
		int ret = 0;
		int size = 0;
		byte[] barray = new byte[10];
		try {
			while (ret >= 0) {
				size = 0;
				// Fills the buffer across partial reads; ret ends as the result of the last read,
				// which is -1 at end of stream.
				while (size < 10 && (ret = i.read(barray, size, 10 - size)) > 0) {
					size += ret;
				}
				System.out.println("ret : " + ret);
				System.out.println("size : " + size);
				System.out.print("barray ");
				for (int j = 0; j < barray.length; j++) {
					System.out.print("(" + barray[j] + ")  ");
				}
				System.out.println("");
				System.out.println("barray : " + barray);
				// A record cut short by end of stream is dropped here because ret is -1. The
				// buffer is reused, but fromBytes copies its values out before the next read.
				if (ret >= 0 && size >= 0) {
					ScheduledEvent ctrl = fromBytes(barray);
					events.addElement(ctrl);
				} else {
					break;
				}
			}

			// The stream is closed only after the loop ends; an exception skips straight to the
			// message.
			i.close();
			System.gc();
		} catch (Exception e) {
			System.out.println("error readEvents: " + e);
		}
	}

}
