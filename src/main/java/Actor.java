/*
 * Loads, updates and draws one map actor: the hero, pushable blocks, timed objects and many enemy
 * kinds, all selected by the numeric type read in load. load reads one actor record from a stream,
 * and duplicate clones an actor that has already been loaded. update runs once per tick and moves
 * through fixed phases: per-type housekeeping, then the death and respawn countdown, then hit
 * detection and AI, which choose an animation through playAnim, and finally movement that applies
 * the animation's velocity unless canMove or findTarget blocks it. Positions are map pixels
 * shifted left by 8, and all box and tile tests shift them back. Many static scratch fields and
 * flags are shared by every actor, so each call overwrites values left by the previous actor's
 * call.
 */
import java.io.DataInputStream;
import java.util.Random;

/**
 * Actor 0 in SceneManager.actors acts as the main actor: enemies chase it, take damage from it
 * and freeze while it is dead.
 */
public class Actor
{

	/**
	 * Facing 0 to 3. As canMove and the chase code use it, 0 is +y, 1 is -y, 2 is -x and 3 is +x.
	 * canMove picks the edge it tests from this value, so the value must be set before movement is
	 * checked.
	 */
	public int direction;

	/**
	 * Fixed-point map x: pixel value times 256. For example, a file value of 100 pixels becomes
	 * 25600, and (posX >> 8) gives the pixel back for box, tile and draw math.
	 */
	public int posX;

	public int posY;

	/**
	 * Per-tick displacement added to posX and posY in update. playAnim sets it from the current
	 * animation's move table and zeroes it whenever the animation changes.
	 */
	public int velX;

	public int velY;

	/**
	 * Alternate displacement that replaces velX or velY while useStepX or useStepY is set. playAnim
	 * fills it from the third and fourth move-table entries.
	 */
	private int stepX;

	private int stepY;

	// when set, horizontal / vertical movement uses the step values instead of the velocity
	private static boolean useStepX = false;

	/**
	 * Static like useStepX, so a value set by one actor in a tick also changes how every other actor
	 * moves in that tick.
	 */
	private static boolean useStepY = false;

	/**
	 * Spawn point in fixed point, saved from the record. Most enemy types jump back here when
	 * their death countdown ends, and pushable blocks return here when resetFlag is set.
	 */
	private int spawnX;

	private int spawnY;

	/**
	 * Set when the actor first counts as dead. resetIfBlocked compares the current time against it
	 * and revives the actor only after the gap exceeds 10000 units of that clock.
	 */
	private long deathTime = 0L;

	/**
	 * Animation restored by resetIfBlocked and given to copies made by duplicate.
	 */
	private int initialAnim;

	private int animTimer;

	/**
	 * Type code read first in load. It indexes SceneManager.anims and chooses the behaviour
	 * branch in update.
	 */
	public int type;

	/**
	 * AI mode set by script command 88 (X).
	 */
	public int aiMode = 0;

	/**
	 * Main animation. Its current animation and frame drive collision rectangles, movement speeds
	 * and most AI decisions.
	 */
	public ScriptRunner bodySprite = null;

	/**
	 * Overlay built from anim set 1. Animations 1 to 3 are hit flashes that update rewinds to 0
	 * when they finish, and type 21 also uses animation 2.
	 */
	public ScriptRunner effectSprite = null;

	/**
	 * Only type 7 gets one. render draws it above the body while its animation is 1 to 5.
	 */
	public ScriptRunner promptSprite = null;

	/**
	 * Action the prompt returns to when the hero is not near: 3 when load gives the prompt that
	 * action (body starting in animation 0), otherwise 0.
	 */
	public int promptIdleAction = 0;

	/**
	 * Raw flag byte from the record. The low four bits become flagBits, and the high four bits
	 * become state.
	 */
	private byte flagsByte;

	/**
	 * Four flags from the low bits of flagsByte. Types 10 and 12 use index 1 as a walk-home mode
	 * that ends within 5 pixels of the spawn point.
	 */
	private boolean flagBits[];

	/**
	 * Body box as left, top, right, bottom pixel offsets from (posX >> 8, posY >> 8). canMove and
	 * isOnScreen use it, and overlapsWithin mode 0 tests it as the target box.
	 */
	public int hitBox[];

	/**
	 * Attack/reach box with the same layout as hitBox. Chase geometry, findTarget and the
	 * overlapsWithin modes 1 and 2 use it.
	 */
	public int attackBox[];

	/**
	 * The nine shorts from the record, copied into paramJ through paramW. Only a count of exactly
	 * 9 is read.
	 */
	private short params[];

	private String label;

	public int paramJ;

	public int paramK;

	public int paramL;

	public int hpCap;

	/**
	 * Current health. adjustHp keeps it between 0 and hpCap, so hpCap acts as the cap and as the
	 * refill value in resetIfBlocked.
	 */
	public int hp;

	public int maxHp = 100;

	public int attack;

	public int defense;

	public int paramR;

	public int money;

	public static int defaultLimit = 50;

	public static int maxLimit = 100;

	public static int extraCount = 0;

	public int paramW = 0;

	/**
	 * Read from the record. Type 5 blocks use it as their index for findActor, and type 15 uses it
	 * as its slot in emergeOffsets.
	 */
	public int id;

	/**
	 * Command list id passed to GameEngine.loadCommandList when a flagged actor is defeated. A
	 * negative value means no list.
	 */
	public int commandListId;

	/**
	 * Bit flags: bit 3 is active (setActive, clearActive, isActive), and bit 0 is flagged, which
	 * makes defeat run the command list commandListId.
	 */
	public byte state;

	public static boolean soundOn = true;

	static Random random = new Random();

	/**
	 * Set to 20 when a wall blocks movement. It counts down once per tick, and every AI branch
	 * waits until both this and bumpCooldown are 0, so the actor walks its new random direction
	 * for 20 ticks.
	 */
	private int wallCooldown = 0;

	/**
	 * Same role as wallCooldown, but set when findTarget reports a collision with an actor other
	 * than actor 0.
	 */
	private int bumpCooldown = 0;

	/**
	 * Counts ticks spent within 64 pixels of actor 0. Its value modulo 40 decides between steering
	 * and plain walking, and it restarts at a random 0 to 39 when the target leaves range.
	 */
	private int chaseTimer = 0;

	/**
	 * True once hp has reached 0. It stops AI and movement and starts the respawn countdown in
	 * update.
	 */
	public boolean dead = false;

	/**
	 * Ticks counted since death and compared with deathTickLimit. It is also reset to 0 on each hit,
	 * and render skips drawing on odd values, so the actor blinks.
	 */
	public int deathTicks = 0;

	/**
	 * Number of death ticks before a defeated enemy drops its rewards and returns to its spawn
	 * point: 20 update calls.
	 */
	public static int deathTickLimit = 20;

	/**
	 * Actor found by the last findTarget call. It is null after a call that found nothing.
	 */
	public Actor target = null;

	public static Actor player = null;

	/**
	 * Hero state shared by the scene, the scripts, the menus and the saves. partnerEnabled shows
	 * the companion (elf) partnerId that trails the hero. actionOffset is the hero form offset (0,
	 * or 8 in the fat form) and actionTimer times that form. firstAbility and secondAbility are the
	 * learned skills 1 and 2. weaponOffset (0/4/8) and weaponLevelOffset (0/16/32/64) select the
	 * attack actions. markerX, markerY and markerCleared are the quest marker, and partnerMode the
	 * companion mode.
	 */
	public static boolean partnerEnabled = false;

	public static int partnerId = 0;

	public static int partnerMode = 0;

	public static int actionOffset = 0;

	public static int actionTimer = 0;

	public static boolean firstAbility = false;

	public static boolean secondAbility = false;

	public static int weaponOffset = 0;

	public static int weaponLevelOffset = 0;

	public static int markerX = 0;

	public static int markerY = 0;

	public static boolean markerCleared = false;

	public int lastContactStep = -1;

	/**
	 * Runner step of the actor 0 swing that last damaged this actor. A swing counts only while its
	 * step differs from this value.
	 */
	private int lastSwingStep = -1;

	/**
	 * Per-tick knockback displacement in fixed point, taken from moveStepTable and applied while
	 * knockedBack is true.
	 */
	public int knockX = 0;

	public int knockY = 0;

	/**
	 * Direction used in place of direction while the knockback step is checked with canMove, so
	 * the leading edge tested matches the push.
	 */
	public int knockDir = 0;

	boolean knockedBack = false;

	/**
	 * True while SceneManager walks this actor for a script.
	 */
	public boolean moving = false;

	private int attackTimer = 0;

	private static int maxAttackStep = 2;

	/**
	 * floatingX, floatingY, floatingAlive, floatingAge and floatingValue are three parallel slots of
	 * rising numbers that drawHitEffects draws and retires.
	 */
	private int floatingX[] = new int[3];

	private int floatingY[] = new int[3];

	private boolean floatingAlive[] = new boolean[3];

	private int floatingAge[] = new int[3];

	private int floatingValue[] = new int[3];

	private int counterA = 0;

	public static int stageA = 0;

	public static int stageB = 3;

	public static int walkAnimBase = 4;

	public static int lastWalkAnim = 7;

	public static int counterJ = 0;

	public static int counterK = 0;

	public static int counterL = 0;

	public static int counterM = 0;

	public static boolean soundFlagA = true;

	public static boolean soundFlagB = true;

	public ScriptRunner partnerSprite = null;

	public static boolean partnerSliding = false;

	public static int partnerSlideStep = 0;

	public static int partnerOffsetsDown[] = {
		3, 6, 9, 15, 18, 25, 28, 27, 26, 25
	}
;

	public static int partnerOffsetsUp[] = {
		2, 4, 6, 8, 11, 15, 18, 17, 16, 15
	}
;

	public static int partnerOffsetsLeft[] = {
		2, 4, 6, 8, 13, 17, 20, 25, 23, 20
	}
;

	public static int partnerOffsetsRight[] = {
		2, 4, 6, 8, 13, 17, 20, 25, 23, 20
	}
;

	public static int counterO = 0;

	public static boolean mapWidth = true;

	private static int attackStateA = 0;

	private static int attackStateB = 4;

	private static int attackStateC = 7;

	private int extraCounter = 0;

	private static boolean spareFlag = false;

	private static int moveStateA = 0;

	private static int moveStateB = 0;

	private static int moveStateC = 4;

	private static int moveStateD = 7;

	private int altSetOffset;

	private int animCounter = 0;

	private int pointsA[] = new int[2];

	private int pointsB[] = new int[2];

	private int pointsC[] = new int[2];

	private int pointsD[] = new int[2];

	private int pointsE[] = new int[2];

	private int pointsF[] = new int[2];

	private boolean patrolA = true;

	private boolean patrolB = false;

	private boolean patrolC = false;

	private boolean patrolD = false;

	private boolean patrolE = false;

	private boolean patrolF = false;

	private boolean patrolG = false;

	private boolean patrolH = false;

	private boolean patrolInit = true;

	/**
	 * Which map edge a type 13 actor re-enters from: 0 top, 1 bottom, 2 right, 3 left. It is
	 * static and advances by one each time the actor leaves the map.
	 */
	private static int edgeSide = 0;

	/**
	 * Set when a type 13 actor goes outside the map. It makes the next update move the actor to
	 * the next edge in edgeSide order.
	 */
	private static boolean offMap = false;

	private static int randomRoll;

	/**
	 * Set by a type 14 actor's rare roll. While it is set, update clones
	 * SceneManager.spawnTemplate in front of any type 14 actor whose animation 12 to 15 has
	 * finished.
	 */
	private static boolean specialFlag = false;

	/**
	 * Per-id animation offset for type 15, either 0 or 4. Slot 10 starts at 4, so that actor always
	 * uses the shifted set.
	 */
	private static int emergeOffsets[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		4
	}
;

	/**
	 * Switches type 25 between its chase sequence (true) and its collapse sequence (false).
	 */
	private static boolean chaseEnabled = true;

	/**
	 * Static animation offset for type 21, either 0 or 8. It switches to 8 when actor 0 comes
	 * within 96 pixels and back to 0 after 30 ticks out of range.
	 */
	private static int formOffset = 0;

	/**
	 * Ticks a type 21 actor has spent out of range. It drives both the form revert at 30 and the
	 * 80-tick stand/walk cycle.
	 */
	private int idleTimer = 0;

	/**
	 * True while a type 21 actor is lined up within 5 pixels on one axis and is running its charge
	 * animations.
	 */
	private boolean chargeFlag = false;

	private int distX = 0;

	private int distY = 0;

	/**
	 * Static offset, either 0 or 4, added to type 18 walk animations. It becomes 4 when actor 0
	 * gets close and returns to 0 when it leaves range.
	 */
	private static int closeSetOffset = 0;

	/**
	 * While true, type 18 does not start new walk or attack animations, so a transition animation
	 * (8 to 11 or 16 to 19) can finish first.
	 */
	private static boolean animLocked = false;

	/**
	 * Leg flags for the type 18 rectangular route. Exactly one leg is meant to be true at a time,
	 * and each hands over to the next at a corner.
	 */
	private boolean legDown = false;

	private boolean legRight = false;

	private boolean legUp = false;

	private boolean legLeft = false;

	private boolean routeDone = false;

	private boolean returningHome = true;

	public int counterP = 0;

	public static int globalCounter = 0;

	public static long hitLandedTime = 0L;

	public boolean mapHeight;

	/**
	 * Static scratch for chase geometry: box edges, box centres and the centre gap from this actor
	 * to actor 0. They are recomputed each tick before use and are shared by all actors.
	 */
	private static int gapX;

	private static int gapY;

	private static int boxLeft;

	private static int boxRight;

	private static int boxTop;

	private static int boxBottom;

	private static int targetLeft;

	private static int targetRight;

	private static int targetTop;

	private static int targetBottom;

	private static int centerX;

	private static int centerY;

	private static int targetCenterX;

	private static int targetCenterY;

	/**
	 * Ticks spent in close range. Its value modulo 30, 20 or 10 (by type) decides when to re-face
	 * and attack.
	 */
	private int attackTick;

	int tickCount = 0;

	public static boolean soundOnGlobal = true;

	private boolean eventFlagA = false;

	private boolean eventFlagB = false;

	/**
	 * Set when a walk phase has picked its direction, so later ticks only steer. Cleared when an
	 * attack starts or the target leaves range.
	 */
	private boolean attackPending;

	/**
	 * Margin in pixels added on each side of attackBox when testing whether actor 0 is in attack
	 * reach.
	 */
	int reachMarginX = 10;

	int reachMarginY = 10;

	static int savedDirection = 0;

	static final int damageTable[] = {
		1024, 10240, 20480
	}
;

	/**
	 * Knockback step per tick, indexed by moveLevel. With moveLevel 1 the step is 1280, which is 5
	 * pixels, and the knockback lasts 11 ticks, so the push totals 55 pixels.
	 */
	static final int moveStepTable[] = {
		768, 1280, 1792
	}
;

	static int moveLevel = 1;

	/**
	 * Static tick counter for knockback. Knockback ends once it exceeds 10 with moveLevel 1.
	 * Because it is shared, overlapping knockbacks on several actors advance the same count.
	 */
	static int moveCounter = 0;

	static int lastDamage;

	/**
	 * Ticks a type 3 actor has existed. After 50 ticks it deactivates itself and marks
	 * GameEngine.keysLocked false.
	 */
	private int idleCounter = 0;

	public boolean pushable = true;

	public boolean pushBlocked = false;

	/**
	 * Inclusive range of ids of the pushable type 5 blocks that update checks against each
	 * other. Both bounds start at 999.
	 */
	public static int minBlockId = 999;

	public static int maxBlockId = 999;

	/**
	 * One-shot request that sends every block in minBlockId..maxBlockId back to its spawn point.
	 * update clears it after the loop.
	 */
	public static boolean resetFlag = false;

	/**
	 * Scratch for overlaps: frame offsets into the per-frame rectangle tables (four bytes per
	 * frame) and the widths chosen for the interval test.
	 */
	private static int bodyRectIndex;

	private static int attackRectIndex;

	private static byte bodyRects[];

	private static byte attackRects[];

	private static int overlapW;

	private static int overlapH;

	/**
	 * Scratch used by adjustHp and adjustMaxHp to hold the value before the change.
	 */
	private static int savedHp = 0;

	private static int savedMax = 0;

	/**
	 * Scratch for the rejection loop in randomDirection.
	 */
	private static boolean retryFlag = true;

	private static int randomDir = 0;

	private static int overlapWidth;

	private static int overlapHeight;

	private static int tileStart;

	private static int tileEnd;

	/**
	 * Visibility ranges computed by isOnScreen: 240 and 320 pixels on the side beyond the camera,
	 * or the body box size on the near side.
	 */
	static int rangeW;

	static int rangeH;

	static boolean speedBonusPendingX = true;

	static boolean speedBonusPendingY = true;

	/**
	 * Movement bits of the current animation read by playAnim: 1 velX, 2 velY, 4 stepX, 8 stepY.
	 */
	private static int animFlags;

	/**
	 * Screen position computed by render: pixel position minus the camera offset passed in.
	 */
	static int drawX;

	static int drawY;

	/**
	 * Reads one actor record. The field order is fixed: type, animation, flags, x and y as
	 * unsigned pixels, a UTF label, the int id, the short commandListId, four hitBox shorts, four
	 * attackBox shorts, then a count followed by that many shorts. Any exception is caught and
	 * printed, and fields read before the failure keep their values.
	 */
	public final void load(DataInputStream dis)
	{
		try
		{
			type = dis.readByte();
			// The type byte is used directly as an index into SceneManager.anims, so it must
			// be within that array.
			bodySprite = new ScriptRunner(SceneManager.anims[type]);
			effectSprite = new ScriptRunner(SceneManager.anims[1]);
			effectSprite.action = 0;
			animTimer = 0;
			// Only type 0 builds this extra runner from anim set 2.
			if (type == 0)
				partnerSprite = new ScriptRunner(SceneManager.anims[2]);
			bodySprite.action = dis.readByte();
			// The starting animation also gives the facing: animation 6 gives 6 & 3 = 2.
			direction = bodySprite.action & 3;
			// A type 7 actor starting in animation 0 shows prompt animation 3; other starting
			// animations leave the prompt at its default.
			if (type == 7)
			{
				promptSprite = new ScriptRunner(SceneManager.anims[8]);
				if (bodySprite.action == 0)
					promptSprite.action = promptIdleAction = 3;
			}
			flagsByte = dis.readByte();
			flagBits = new boolean[4];
			flagBits[0] = (flagsByte & 1) != 0;
			flagBits[1] = (flagsByte & 2) != 0;
			flagBits[2] = (flagsByte & 4) != 0;
			flagBits[3] = (flagsByte & 8) != 0;
			// The high nibble becomes state. For example, a flag byte of 0x91 sets flagBits[0] and
			// state 9, which is active plus flagged.
			state = (byte)(flagsByte >> 4 & 0xf);
			// Converts file pixels to fixed point. Spawn and position start equal.
			spawnX = posX = dis.readUnsignedShort() << 8;
			spawnY = posY = dis.readUnsignedShort() << 8;
			// Type 13 ignores its file position: it enters at the left edge on actor 0's row.
			// Setting edgeSide to 3 makes the next wrap move on to edge 0.
			if (type == 13)
			{
				posX = 0;
				posY = SceneManager.actors[0].posY;
				edgeSide = 3;
			}
			label = dis.readUTF();
			id = dis.readInt();
			// The short is sign-extended, so a stored -1 gives commandListId = -1, which the respawn
			// code treats as having no command list.
			commandListId = dis.readShort();

			hitBox = new int[4];
			for (int i = 0; i < 4; i++)
				hitBox[i] = dis.readShort();

			attackBox = new int[4];
			for (int i = 0; i < 4; i++)
				attackBox[i] = dis.readShort();

			byte paramCount;
			// Only a count of exactly 9 fills the parameters. Any other count leaves them at zero.
			if ((paramCount = dis.readByte()) > 0 && paramCount == 9)
			{
				params = new short[paramCount];
				for (int j = 0; j < paramCount; j++)
					params[j] = dis.readShort();

				paramJ = params[0];
				paramK = params[1];
				paramL = params[2];
				hpCap = params[3];
				hp = params[4];
				attack = params[5];
				defense = params[6];
				money = params[7];
				paramW = params[8];
			} else
			{
				paramJ = 0;
				paramK = 0;
				paramL = 0;
				hpCap = 0;
				hp = 0;
				attack = 0;
				defense = 0;
				money = 0;
				paramW = 0;
				// A count of 0 is the normal case with no parameters, so only other counts print
				// the message.
				if (paramCount != 0)
					System.out.println("Param is error.....");
			}
			// For the hero type the parameter fields come from the values GameEngine carried over
			// from the last level instead of the record.
			if (type == 0)
			{
				paramJ = GameEngine.carriedParamJ;
				paramK = GameEngine.carriedParamK;
				Player.energy = GameEngine.carriedEnergy;
				hpCap = GameEngine.carriedHpCap;
				hp = GameEngine.carriedHp;
				attack = GameEngine.carriedAttack;
				defense = GameEngine.carriedDefense;
				money = GameEngine.carriedMoney;
				Player.maxEnergy = GameEngine.carriedMaxEnergy;
			}
		}
		catch (Exception exception)
		{
			System.out.println("Load actor error....");
		}
	}

	/**
	 * Restarts the body animation through playAnim, so velocities are reloaded, and restarts the
	 * effect and prompt on their current animations.
	 */
	public void playAll()
	{
		playAnim(bodySprite.action, true);
		effectSprite.setAction(effectSprite.action, true);
		if (promptSprite != null)
			promptSprite.setAction(promptSprite.action, true);
	}

	/**
	 * Revives a defeated type 10 or 12 actor once more than 10000 clock units have passed since it
	 * died. The first other active, living actor whose attack box does not overlap this one
	 * triggers the revival. It refills hp to hpCap, sets walk-home mode and reactivates the
	 * actor, and the method returns true only when that happens.
	 */
	public final boolean resetIfBlocked(long now)
	{
		if (now - deathTime > 10000L && (type == 10 || type == 12))
		{
			for (int i = 0; i < SceneManager.activeCount; i++)
				if (this != SceneManager.activeActors[i] && SceneManager.activeActors[i].isActive() && !SceneManager.activeActors[i].dead && !overlapsWithin(SceneManager.activeActors[i], 1))
				{
					dead = false;
					hp = hpCap;
					flagBits[1] = true;
					setActive();
					bodySprite.action = initialAnim;
					effectSprite.action = 0;
					playAll();
					return true;
				}

		}
		return false;
	}

	/**
	 * One tick of behaviour. The type branches come first, then an early return while actor 0 is
	 * dead, then the death countdown, then hit checks and AI (only while GameEngine.state is
	 * 38), and finally movement and cooldown decay.
	 */
	public void update()
	{
		// Type 2 with id 1 loops its animation by restarting it on the last frame.
		if (type == 2 && id == 1 && bodySprite.notRunning(bodySprite.action, bodySprite.action))
			bodySprite.setAction(bodySprite.action, true);
		// Types 4 to 7 loop their animations. Type 5 also plays reaction animation 6 once when
		// struck by an actor 0 attack and then goes back to 1.
		if (type >= 4 && type <= 7)
		{
			if (type == 5 && bodySprite.action == 1)
			{
				Actor mainActor = SceneManager.actors[0];
				if (mainActor.bodySprite.inRange(40, 127) && lastSwingStep != mainActor.bodySprite.step && overlaps(mainActor))
					bodySprite.setAction(6, false);
			}
			if (type == 5 && bodySprite.action == 6 && bodySprite.notRunning(6, 6))
				bodySprite.setAction(1, true);
			if (bodySprite.notRunning(bodySprite.action, bodySprite.action))
				bodySprite.setAction(bodySprite.action, true);
			// Only the block whose id lies within minBlockId..maxBlockId is pushed. It takes the
			// player's facing, and canMove on that probe decides pushable.
			if (type == 5 && id >= minBlockId && id <= maxBlockId)
			{
				Actor pushed = SceneManager.findActor(5, id);
				int dx = 0;
				int dy = 0;
				if (SceneManager.player.direction == 0)
				{
					dy = -1;
					pushed.direction = 0;
				} else
				if (SceneManager.player.direction == 1)
				{
					dy = 1;
					pushed.direction = 1;
				} else
				if (SceneManager.player.direction == 2)
				{
					dx = 1;
					pushed.direction = 2;
				} else
				if (SceneManager.player.direction == 3)
				{
					dx = -1;
					pushed.direction = 3;
				}
				if (pushed.canMove(dx, dy))
					pushed.pushable = true;
				Actor other = null;
				// Compares the pushed block with every other block in range. An overlap clears its
				// pushable and sets pushBlocked, which nudges the hero back one pixel per overlapping block.
				for (int index = minBlockId; index <= maxBlockId; index++)
				{
					if (index != id)
						other = SceneManager.findActor(5, index);
					if (other != null && pushed.overlapsWithin(other, 1))
					{
						pushed.pushable = false;
						pushed.pushBlocked = true;
					} else
					{
						pushed.pushBlocked = false;
					}
					// a blocked push moves the hero back by one pixel
					if (SceneManager.player != null && other != null && pushed.pushBlocked)
						if (SceneManager.player.direction == 0)
							SceneManager.player.posY -= 256;
						else
						if (SceneManager.player.direction == 1)
							SceneManager.player.posY += 256;
						else
						if (SceneManager.player.direction == 2)
							SceneManager.player.posX += 256;
						else
						if (SceneManager.player.direction == 3)
							SceneManager.player.posX -= 256;
				}

			}
			// The reset loop expects findActor to return a block for every index in the range.
			if (resetFlag)
			{
				for (int index = minBlockId; index <= maxBlockId; index++)
				{
					Actor block = SceneManager.findActor(5, index);
					block.posX = block.spawnX;
					block.posY = block.spawnY;
				}

				resetFlag = false;
			}
		}
		// A dead type 3 actor does nothing at all, including the later shared steps.
		if (type == 3)
		{
			if (dead)
				return;
			idleCounter++;
			if (idleCounter > 50)
			{
				clearActive();
				dead = true;
				GameEngine.keysLocked = false;
			}
		}
		// Returns the hit-flash overlay to its idle animation once it reaches the last frame of 1
		// to 3.
		if (effectSprite.notRunning(1, 3))
			effectSprite.setAction(0, false);
		// Clones the spawnTemplate actor in front of this type 14 actor. 6400 is 25 pixels and 7168 is
		// 28 pixels in fixed point. The clone is registered, activated and started on animation 1.
		if (type == 14 && specialFlag && SceneManager.spawnTemplate != null && bodySprite.finished(12, 15))
		{
			Actor spawned = SceneManager.spawnTemplate.duplicate();
			if (direction == 0)
				spawned.setPosition(posX, posY - 6400);
			else
			if (direction == 1)
				spawned.setPosition(posX, posY + 6400);
			else
			if (direction == 2)
				spawned.setPosition(posX + 7168, posY);
			else
			if (direction == 3)
				spawned.setPosition(posX - 6400, posY);
			SceneManager.addActor(spawned);
			spawned.playAll();
			spawned.setActive();
			spawned.playAnim(1, true);
		}
		// Type 13 crosses the map: when it leaves the bounds, the next tick moves it to the next
		// edge in order 0, 1, 2, 3. Map size in fixed point is tiles << 4 << 8; with mapWidth 30
		// the right edge is 122880.
		if (type == 13)
		{
			if (offMap)
			{
				if (edgeSide < 3)
					edgeSide++;
				else
					edgeSide = 0;
				if (edgeSide == 0)
				{
					posX = SceneManager.actors[0].posX;
					posY = 0;
					offMap = false;
				} else
				if (edgeSide == 1)
				{
					posX = SceneManager.actors[0].posX;
					posY = SceneManager.mapHeight << 4 << 8;
					offMap = false;
				} else
				if (edgeSide == 2)
				{
					posX = SceneManager.mapWidth << 4 << 8;
					posY = SceneManager.actors[0].posY;
					offMap = false;
				} else
				if (edgeSide == 3)
				{
					posX = 0;
					posY = SceneManager.actors[0].posY;
					offMap = false;
				}
			}
			if (posX > SceneManager.mapWidth << 4 << 8 || posX < 0 || posY > SceneManager.mapHeight << 4 << 8 || posY < 0)
				offMap = true;
		}
		// While actor 0 is dead, every actor only keeps its current animation, and nothing moves
		// or thinks.
		if (SceneManager.actors[0].dead)
		{
			playAnim(bodySprite.action, false);
			return;
		}
		// Dead enemies count ticks in deathTicks. Once the count reaches deathTickLimit, they add their
		// reward messages, deactivate, go back to their start point, clear combat state and run
		// the command list if flagged.
		if (dead)
		{
			if (type >= 9 && type <= 25)
			{
				if (type == 9)
				{
					deathTicks++;
					if (deathTicks >= deathTickLimit)
					{
						// One random drop direction of 0 to 3 is shared by all messages for this
						// defeat.
						int dropDir = Math.abs(random.nextInt()) % 4;
						SceneManager.addMessage(0, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[0]).append(0).toString(), posX >> 8, posY >> 8, dropDir);
						SceneManager.addMessage(1, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[1]).toString(), posX >> 8, posY >> 8, dropDir);
						SceneManager.addMessage(5, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[0]).append(0).toString(), posX >> 8, posY >> 8, dropDir);
						SceneManager.addMessage(6, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[1]).toString(), posX >> 8, posY >> 8, dropDir);
						clearActive();
						posX = spawnX;
						posY = spawnY;
						deathTicks = 0;
						eventFlagA = false;
						eventFlagB = false;
						knockedBack = false;
						attackTimer = 0;
						wallCooldown = 0;
						bumpCooldown = 0;
						attackPending = false;
						if (isFlagged() && commandListId >= 0)
							GameEngine.loadCommandList(commandListId);
						return;
					}
				} else
				if (type == 10)
				{
					deathTicks++;
					if (deathTicks >= deathTickLimit)
					{
						int dropDir = Math.abs(random.nextInt()) % 4;
						SceneManager.addMessage(22, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[1]).append(SceneManager.player.gainMoney(money)).toString(), posX >> 8, posY >> 8, dropDir);
						// Values 60 to 99 out of 0 to 99 pass, so the second drop appears about 40
						// times in 100.
						if (Math.abs(random.nextInt()) % 100 >= 60)
							SceneManager.addMessage(21, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[4]).append(SceneManager.player.gainHp(2)).toString(), posX >> 8, posY >> 8, dropDir);
						clearActive();
						// Types 10 and 12 respawn at (paramJ, paramL) in pixels, not at spawnX and
						// spawnY.
						posX = paramJ << 8;
						posY = paramL << 8;
						deathTicks = 0;
						eventFlagA = false;
						eventFlagB = false;
						knockedBack = false;
						attackTimer = 0;
						wallCooldown = 0;
						bumpCooldown = 0;
						attackPending = false;
						if (isFlagged() && commandListId >= 0)
							GameEngine.loadCommandList(commandListId);
						return;
					}
				} else
				if (type == 11)
				{
					deathTicks++;
					if (deathTicks >= deathTickLimit)
					{
						int dropDir = Math.abs(random.nextInt()) % 4;
						SceneManager.addMessage(0, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[0]).append(0).toString(), posX >> 8, posY >> 8, dropDir);
						SceneManager.addMessage(1, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[1]).toString(), posX >> 8, posY >> 8, dropDir);
						SceneManager.addMessage(5, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[0]).append(0).toString(), posX >> 8, posY >> 8, dropDir);
						SceneManager.addMessage(6, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[1]).toString(), posX >> 8, posY >> 8, dropDir);
						clearActive();
						posX = spawnX;
						posY = spawnY;
						deathTicks = 0;
						eventFlagA = false;
						eventFlagB = false;
						knockedBack = false;
						attackTimer = 0;
						wallCooldown = 0;
						bumpCooldown = 0;
						attackPending = false;
						if (isFlagged() && commandListId >= 0)
							GameEngine.loadCommandList(commandListId);
						return;
					}
				} else
				if (type == 12)
				{
					deathTicks++;
					if (deathTicks >= deathTickLimit)
					{
						clearActive();
						posX = paramJ << 8;
						posY = paramL << 8;
						deathTicks = 0;
						eventFlagA = false;
						eventFlagB = false;
						knockedBack = false;
						attackTimer = 0;
						wallCooldown = 0;
						bumpCooldown = 0;
						attackPending = false;
						if (isFlagged() && commandListId >= 0)
							GameEngine.loadCommandList(commandListId);
						return;
					}
				} else
				if (type == 14)
				{
					deathTicks++;
					if (deathTicks >= deathTickLimit)
					{
						Math.abs(random.nextInt());
						clearActive();
						posX = spawnX;
						posY = spawnY;
						deathTicks = 0;
						eventFlagA = false;
						eventFlagB = false;
						knockedBack = false;
						attackTimer = 0;
						wallCooldown = 0;
						bumpCooldown = 0;
						attackPending = false;
						if (isFlagged() && commandListId >= 0)
							GameEngine.loadCommandList(commandListId);
						return;
					}
				} else
				if (type == 15)
				{
					deathTicks++;
					if (deathTicks >= deathTickLimit)
					{
						int dropDir = Math.abs(random.nextInt()) % 4;
						if (Math.abs(random.nextInt()) % 100 >= 0)
						{
							SceneManager.addMessage(22, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[1]).append(SceneManager.player.gainMoney(money)).toString(), posX >> 8, posY >> 8, dropDir);
							SceneManager.addMessage(21, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[4]).append(SceneManager.player.gainHp(2)).toString(), posX >> 8, posY >> 8, dropDir);
						}
						clearActive();
						posX = spawnX;
						posY = spawnY;
						deathTicks = 0;
						eventFlagA = false;
						eventFlagB = false;
						knockedBack = false;
						attackTimer = 0;
						wallCooldown = 0;
						bumpCooldown = 0;
						attackPending = false;
						// Resets this type 15 actor's animation offset so it respawns with the
						// base set.
						emergeOffsets[id] = 0;
						if (isFlagged() && commandListId >= 0)
							GameEngine.loadCommandList(commandListId);
						return;
					}
				} else
				if (type == 21)
				{
					deathTicks++;
					if (deathTicks >= deathTickLimit)
					{
						int dropDir = Math.abs(random.nextInt()) % 4;
						SceneManager.addMessage(20, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[3]).append("\u9F99\u7FFC").toString(), posX >> 8, posY >> 8, dropDir);
						GameEngine.changeItem(0, 20, 1);
						SceneManager.addMessage(22, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[1]).append(SceneManager.player.gainMoney(money)).toString(), posX >> 8, posY >> 8, dropDir);
						SceneManager.addMessage(21, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[4]).append(SceneManager.player.gainHpCap(2)).toString(), posX >> 8, posY >> 8, dropDir);
						clearActive();
						posX = spawnX;
						posY = spawnY;
						deathTicks = 0;
						eventFlagA = false;
						eventFlagB = false;
						knockedBack = false;
						attackTimer = 0;
						wallCooldown = 0;
						bumpCooldown = 0;
						attackPending = false;
						if (isFlagged() && commandListId >= 0)
							GameEngine.loadCommandList(commandListId);
						return;
					}
				} else
				if (type == 18)
				{
					deathTicks++;
					// Type 18 clears these two variables on every death tick, not only when the
					// countdown ends.
					GameEngine.updateVariable("wind1", 0, "");
					GameEngine.updateVariable("wind2", 0, "");
					if (deathTicks >= deathTickLimit)
					{
						int dropDir = Math.abs(random.nextInt()) % 4;
						SceneManager.addMessage(22, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[1]).append(SceneManager.player.gainMoney(money)).toString(), posX >> 8, posY >> 8, dropDir);
						SceneManager.addMessage(21, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[4]).append(SceneManager.player.gainHpCap(2)).toString(), posX >> 8, posY >> 8, dropDir);
						clearActive();
						posX = spawnX;
						posY = spawnY;
						deathTicks = 0;
						eventFlagA = false;
						eventFlagB = false;
						knockedBack = false;
						attackTimer = 0;
						wallCooldown = 0;
						bumpCooldown = 0;
						attackPending = false;
						if (isFlagged() && commandListId >= 0)
							GameEngine.loadCommandList(commandListId);
						return;
					}
				} else
				if (type == 19)
				{
					deathTicks++;
					if (deathTicks >= deathTickLimit)
					{
						int dropDir = Math.abs(random.nextInt()) % 4;
						SceneManager.addMessage(22, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[1]).append(SceneManager.player.gainMoney(money)).toString(), posX >> 8, posY >> 8, dropDir);
						SceneManager.addMessage(21, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[4]).append(SceneManager.player.gainHpCap(2)).toString(), posX >> 8, posY >> 8, dropDir);
						clearActive();
						posX = spawnX;
						posY = spawnY;
						deathTicks = 0;
						eventFlagA = false;
						eventFlagB = false;
						knockedBack = false;
						attackTimer = 0;
						wallCooldown = 0;
						bumpCooldown = 0;
						attackPending = false;
						if (isFlagged() && commandListId >= 0)
							GameEngine.loadCommandList(commandListId);
						return;
					}
				} else
				if (type == 20)
				{
					deathTicks++;
					if (deathTicks >= deathTickLimit)
					{
						int dropDir = Math.abs(random.nextInt()) % 4;
						SceneManager.addMessage(22, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[1]).append(SceneManager.player.gainMoney(money)).toString(), posX >> 8, posY >> 8, dropDir);
						SceneManager.addMessage(21, (new StringBuffer()).append("\u83B7\u5F97\uFF1A").append(GameEngine.rewardNames[4]).append(SceneManager.player.gainHpCap(2)).toString(), posX >> 8, posY >> 8, dropDir);
						clearActive();
						posX = spawnX;
						posY = spawnY;
						deathTicks = 0;
						eventFlagA = false;
						eventFlagB = false;
						knockedBack = false;
						attackTimer = 0;
						wallCooldown = 0;
						bumpCooldown = 0;
						attackPending = false;
						if (isFlagged() && commandListId >= 0)
							GameEngine.loadCommandList(commandListId);
					}
				}
			}
			return;
		}
		// Enemy AI and damage run only while GameEngine.state is exactly 38. Otherwise only
		// movement and cooldowns run.
		if (type >= 9 && type <= 25 && GameEngine.state == 38 && !dead)
		{
			Actor mainActor = SceneManager.actors[0];
			// Clears the remembered swing whenever actor 0 shows idle/walk animations 0..lastWalkAnim or an
			// attack animation 40..127 that has ended, which allows the next matching swing to land.
			if (mainActor.bodySprite.inRange(0, lastWalkAnim) || mainActor.bodySprite.finished(40, 127))
				lastSwingStep = -1;
			if (bodySprite.inRange(0, 3))
				lastContactStep = -1;
			// A knocked-back actor is not marked dead until the knockback ends. The first tick it
			// is marked dead, the time is stored for resetIfBlocked.
			if (!knockedBack && (dead = isDead()))
			{
				System.out.println("enemy dead first");
				deathTime = GameEngine.frameStartTime;
			}
			// Knockback step. direction is swapped for knockDir because canMove tests the edge
			// chosen by direction, and then restored. A step into another actor is undone, and
			// knockback stops after 11 ticks.
			if (knockedBack)
			{
				moveCounter++;
				savedDirection = direction;
				direction = knockDir;
				if (canMove(knockX, knockY))
				{
					posX += knockX;
					posY += knockY;
				}
				direction = savedDirection;
				if (findTarget())
				{
					posX -= knockX;
					posY -= knockY;
				}
				if (moveLevel == 1 && moveCounter > 10)
				{
					knockedBack = false;
					moveCounter = 0;
				}
			} else
			{
				// Own attack box grown by reachMarginX and reachMarginY on each side. For example,
				// pixel x 100 with attackBox 8 wide to each side gives boxLeft 82, boxRight 118
				// and centerX 100. Later steering uses these grown edges.
				boxLeft = (posX >> 8) + attackBox[0] - reachMarginX;
				boxRight = (posX >> 8) + attackBox[2] + reachMarginX;
				boxTop = (posY >> 8) + attackBox[1] - reachMarginY;
				boxBottom = (posY >> 8) + attackBox[3] + reachMarginY;
				centerX = boxLeft + (boxRight - boxLeft >> 1);
				centerY = boxTop + (boxBottom - boxTop >> 1);
				targetLeft = (mainActor.posX >> 8) + mainActor.attackBox[0];
				targetRight = (mainActor.posX >> 8) + mainActor.attackBox[2];
				targetTop = (mainActor.posY >> 8) + mainActor.attackBox[1];
				targetBottom = (mainActor.posY >> 8) + mainActor.attackBox[3];
				targetCenterX = targetLeft + (targetRight - targetLeft >> 1);
				targetCenterY = targetTop + (targetBottom - targetTop >> 1);
				gapX = targetCenterX - centerX;
				gapY = targetCenterY - centerY;
				// A hit needs actor 0 in an attack animation, a swing step not yet counted, and
				// actor 0's per-frame attack rectangle overlapping this actor's body rectangle.
				if (mainActor.bodySprite.inRange(40, 127) && lastSwingStep != mainActor.bodySprite.step && overlaps(mainActor))
				{
					SceneManager.hitLanded = true;
					// Damage is actor 0's attack minus this actor's defense: 30 against 12 takes 18
					// hp. A negative difference raises hp, up to hpCap.
					lastDamage = mainActor.attack - defense;
					if (type == 11)
						lastDamage = 0;
					adjustHp(-lastDamage);
					lastSwingStep = mainActor.bodySprite.step;
					dead = isDead();
					deathTicks = 0;
					System.out.println((new StringBuffer()).append("enemy is attacked .....==").append(lastDamage).append("==== m_animType ===").append(type).toString());
					// Types 21, 18 and 12 take damage without being pushed.
					if (type != 21 && type != 18 && type != 12)
						knockedBack = true;
					else
						knockedBack = false;
					attackTick = 0;
					if (!dead)
					{
						if (maxAttackStep >= 0)
						{
							if (type == 9)
								playAnim(attackStateB + direction, true);
							else
							if (type == 10)
								playAnim(4 + direction, true);
							else
							if (type == 11)
								playAnim(8, true);
							else
							if (type == 12)
								playAnim(moveStateC + direction + altSetOffset, true);
							else
							if (type == 14)
								playAnim(4 + direction, true);
							else
							if (type == 15)
								playAnim(0 + direction + emergeOffsets[id], true);
							else
							if (type == 18)
								playAnim(20 + direction, true);
							if (type != 11)
								effectSprite.setAction(1, true);
						}
					} else
					{
						// On a killing blow the hurt animation still plays, but dead is cleared
						// again, so the death is registered by the isDead check on a later tick,
						// after any knockback ends.
						if (type == 9)
							playAnim(attackStateB + direction, true);
						else
						if (type == 10)
							playAnim(4 + direction, true);
						else
						if (type == 11)
							playAnim(8, true);
						else
						if (type == 12)
							playAnim(moveStateC + direction + altSetOffset, true);
						else
						if (type == 14)
							playAnim(4 + direction, true);
						dead = false;
						effectSprite.setAction(1, true);
					}
					// The push follows actor 0's facing. With moveLevel 1 and actor 0 facing 3
					// (+x), knockX becomes 1280, which is 5 pixels per tick.
					if (knockedBack)
					{
						knockX = 0;
						knockY = 0;
						knockDir = mainActor.direction;
						switch (mainActor.direction)
						{
						default:
							break;

						case 0:
							knockY = moveStepTable[moveLevel];
							break;

						case 1:
							knockY = -moveStepTable[moveLevel];
							break;

						case 2:
							knockX = -moveStepTable[moveLevel];
							break;

						case 3:
							knockX = moveStepTable[moveLevel];
							break;
						}
					}
				} else
				if (type == 9 && bodySprite.finished(attackStateB, attackStateC))
					playAnim(0 + direction, true);
				else
				if (type == 10 && bodySprite.finished(4, 7) || bodySprite.finished(8, 8))
					playAnim(0 + direction, true);
				else
				if (type == 11 && bodySprite.finished(4, 7) || bodySprite.finished(8, 9))
					playAnim(0 + direction, true);
				else
				if (type == 12 && bodySprite.finished(moveStateC + altSetOffset, moveStateD + altSetOffset))
					playAnim(0 + altSetOffset + direction, true);
				else
				if (type == 14 && bodySprite.finished(4, 15))
					playAnim(0 + direction, true);
				else
				if (type == 15 && bodySprite.finished(10, 10))
					playAnim(8, true);
				// Type 9 AI. Within 64 pixels of actor 0 on both axes it either attacks, when in
				// reach, or walks and steers. Farther away it idles with a fresh random
				// chaseTimer.
				if (type == 9 && bodySprite.inRange(0, 15) && wallCooldown == 0 && bumpCooldown == 0)
				{
					if (Math.abs(gapX) <= 64 && Math.abs(gapY) <= 64)
					{
						chaseTimer++;
						// Recomputes the boxes without the margin so the facing test below
						// compares the actual attack boxes.
						if (overlapsWithinRange(mainActor, reachMarginX, reachMarginY))
						{
							boxLeft = (posX >> 8) + attackBox[0];
							boxRight = (posX >> 8) + attackBox[2];
							boxTop = (posY >> 8) + attackBox[1];
							boxBottom = (posY >> 8) + attackBox[3];
							centerX = boxLeft + (boxRight - boxLeft >> 1);
							centerY = boxTop + (boxBottom - boxTop >> 1);
							targetLeft = (mainActor.posX >> 8) + mainActor.attackBox[0];
							targetRight = (mainActor.posX >> 8) + mainActor.attackBox[2];
							targetTop = (mainActor.posY >> 8) + mainActor.attackBox[1];
							targetBottom = (mainActor.posY >> 8) + mainActor.attackBox[3];
							targetCenterX = targetLeft + (targetRight - targetLeft >> 1);
							targetCenterY = targetTop + (targetBottom - targetTop >> 1);
							gapX = targetCenterX - centerX;
							gapY = targetCenterY - centerY;
							// Re-faces and restarts the attack animation once every 30 close-range
							// ticks. The first attack comes on the 30th tick, when attackTick
							// reaches 29.
							if (attackTick % 30 == 29)
							{
								// Faces the side where the boxes are apart: if this box's right
								// edge is at or left of the target's left edge, it faces 3 (+x).
								// For example, boxRight 90 and targetLeft 95 give 89 <= 95.
								if (boxRight - 1 <= targetLeft)
									direction = 3;
								else
								if (boxLeft + 1 >= targetRight)
									direction = 2;
								else
								if (boxBottom - 1 <= targetTop)
									direction = 0;
								else
									direction = 1;
								attackPending = false;
								playAnim(attackStateB + direction, true);
							}
							attackTick++;
						} else
						if (chaseTimer % 40 <= 26)
						{
							// During chase ticks 0 to 26 of each 40, the first tick picks a random
							// direction, and later ticks only steer.
							if (!attackPending)
							{
								direction = Math.abs(random.nextInt()) & 3;
								playAnim(attackStateB + direction, false);
								attackPending = true;
							} else
							{
								// While moving on one axis with no overlap on the other axis, the
								// actor turns toward the target on the other axis once the centre
								// gap on its own axis has closed to within a random 0 to 4 pixels.
								switch (direction)
								{
								case 0:
									if ((boxRight < targetLeft || boxLeft > targetRight) && targetCenterY - centerY <= Math.abs(random.nextInt()) % 5)
										if (gapX > 0)
											direction = 3;
										else
										if (gapX < 0)
											direction = 2;
									break;

								case 1:
									if ((boxRight < targetLeft || boxLeft > targetRight) && centerY - targetCenterY <= Math.abs(random.nextInt()) % 5)
										if (gapX > 0)
											direction = 3;
										else
										if (gapX < 0)
											direction = 2;
									break;

								case 2:
									if ((boxBottom < targetTop || boxTop > targetBottom) && centerX - targetCenterX <= Math.abs(random.nextInt()) % 5)
										if (gapY > 0)
											direction = 0;
										else
										if (gapY < 0)
											direction = 1;
									break;

								case 3:
									if ((boxBottom < targetTop || boxTop > targetBottom) && targetCenterX - centerX <= Math.abs(random.nextInt()) % 5)
										if (gapY > 0)
											direction = 0;
										else
										if (gapY < 0)
											direction = 1;
									break;
								}
							}
						} else
						{
							// Ticks 27 to 39 of the 40-tick cycle keep walking in the current
							// direction without steering.
							playAnim(attackStateB + direction, false);
						}
					} else
					{
						// Out of range: waits idle and re-randomizes the cycle phase so that
						// nearby enemies do not move in step.
						chaseTimer = Math.abs(random.nextInt()) % 40;
						playAnim(0 + direction, false);
						attackPending = false;
					}
				}
				// Type 10 follows the type 9 pattern with walk animations 4 to 7, but walk-home
				// mode from flagBits[1] takes priority.
				if (type == 10 && bodySprite.inRange(0, 8) && wallCooldown == 0 && bumpCooldown == 0)
					if (flagBits[1])
					{
						playAnim(4 + direction, false);
						// Walk-home mode closes the vertical gap first. Within 1280, which is 5
						// pixels, of spawnY it turns horizontal and leaves the mode within 5
						// pixels of spawnX.
						if (posY > spawnY)
							direction = 1;
						else
						if (posY < spawnY)
							direction = 0;
						if (Math.abs(posY - spawnY) <= 1280)
						{
							if (posX <= spawnX)
								direction = 3;
							if (posX >= spawnX)
								direction = 2;
							if (Math.abs(posX - spawnX) <= 1280)
								flagBits[1] = false;
						}
					} else
					if (Math.abs(gapX) <= 64 && Math.abs(gapY) <= 64)
					{
						chaseTimer++;
						if (overlapsWithinRange(mainActor, reachMarginX, reachMarginY))
						{
							boxLeft = (posX >> 8) + attackBox[0];
							boxRight = (posX >> 8) + attackBox[2];
							boxTop = (posY >> 8) + attackBox[1];
							boxBottom = (posY >> 8) + attackBox[3];
							centerX = boxLeft + (boxRight - boxLeft >> 1);
							centerY = boxTop + (boxBottom - boxTop >> 1);
							targetLeft = (mainActor.posX >> 8) + mainActor.attackBox[0];
							targetRight = (mainActor.posX >> 8) + mainActor.attackBox[2];
							targetTop = (mainActor.posY >> 8) + mainActor.attackBox[1];
							targetBottom = (mainActor.posY >> 8) + mainActor.attackBox[3];
							targetCenterX = targetLeft + (targetRight - targetLeft >> 1);
							targetCenterY = targetTop + (targetBottom - targetTop >> 1);
							gapX = targetCenterX - centerX;
							gapY = targetCenterY - centerY;
							if (attackTick % 30 == 29)
							{
								if (boxRight - 1 <= targetLeft)
									direction = 3;
								else
								if (boxLeft + 1 >= targetRight)
									direction = 2;
								else
								if (boxBottom - 1 <= targetTop)
									direction = 0;
								else
									direction = 1;
								attackPending = false;
								playAnim(4 + direction, true);
							}
							attackTick++;
						} else
						if (chaseTimer % 40 <= 26)
						{
							if (!attackPending)
							{
								direction = Math.abs(random.nextInt()) & 3;
								playAnim(4 + direction, false);
								attackPending = true;
							} else
							{
								switch (direction)
								{
								case 0:
									if ((boxRight < targetLeft || boxLeft > targetRight) && targetCenterY - centerY <= Math.abs(random.nextInt()) % 5)
										if (gapX > 0)
											direction = 3;
										else
										if (gapX < 0)
											direction = 2;
									break;

								case 1:
									if ((boxRight < targetLeft || boxLeft > targetRight) && centerY - targetCenterY <= Math.abs(random.nextInt()) % 5)
										if (gapX > 0)
											direction = 3;
										else
										if (gapX < 0)
											direction = 2;
									break;

								case 2:
									if ((boxBottom < targetTop || boxTop > targetBottom) && centerX - targetCenterX <= Math.abs(random.nextInt()) % 5)
										if (gapY > 0)
											direction = 0;
										else
										if (gapY < 0)
											direction = 1;
									break;

								case 3:
									if ((boxBottom < targetTop || boxTop > targetBottom) && targetCenterX - centerX <= Math.abs(random.nextInt()) % 5)
										if (gapY > 0)
											direction = 0;
										else
										if (gapY < 0)
											direction = 1;
									break;
								}
							}
						} else
						{
							playAnim(4 + direction, false);
						}
					} else
					{
						chaseTimer = Math.abs(random.nextInt()) % 40;
						playAnim(0 + direction, false);
						attackPending = false;
					}
				// Type 11 uses the same chase pattern as type 10, without walk-home mode.
				if (type == 11 && bodySprite.inRange(0, 9) && wallCooldown == 0 && bumpCooldown == 0)
					if (Math.abs(gapX) <= 64 && Math.abs(gapY) <= 64)
					{
						chaseTimer++;
						if (overlapsWithinRange(mainActor, reachMarginX, reachMarginY))
						{
							boxLeft = (posX >> 8) + attackBox[0];
							boxRight = (posX >> 8) + attackBox[2];
							boxTop = (posY >> 8) + attackBox[1];
							boxBottom = (posY >> 8) + attackBox[3];
							centerX = boxLeft + (boxRight - boxLeft >> 1);
							centerY = boxTop + (boxBottom - boxTop >> 1);
							targetLeft = (mainActor.posX >> 8) + mainActor.attackBox[0];
							targetRight = (mainActor.posX >> 8) + mainActor.attackBox[2];
							targetTop = (mainActor.posY >> 8) + mainActor.attackBox[1];
							targetBottom = (mainActor.posY >> 8) + mainActor.attackBox[3];
							targetCenterX = targetLeft + (targetRight - targetLeft >> 1);
							targetCenterY = targetTop + (targetBottom - targetTop >> 1);
							gapX = targetCenterX - centerX;
							gapY = targetCenterY - centerY;
							if (attackTick % 30 == 29)
							{
								if (boxRight - 1 <= targetLeft)
									direction = 3;
								else
								if (boxLeft + 1 >= targetRight)
									direction = 2;
								else
								if (boxBottom - 1 <= targetTop)
									direction = 0;
								else
									direction = 1;
								attackPending = false;
								playAnim(4 + direction, true);
							}
							attackTick++;
						} else
						if (chaseTimer % 40 <= 26)
						{
							if (!attackPending)
							{
								direction = Math.abs(random.nextInt()) & 3;
								playAnim(4 + direction, false);
								attackPending = true;
							} else
							{
								switch (direction)
								{
								case 0:
									if ((boxRight < targetLeft || boxLeft > targetRight) && targetCenterY - centerY <= Math.abs(random.nextInt()) % 5)
										if (gapX > 0)
											direction = 3;
										else
										if (gapX < 0)
											direction = 2;
									break;

								case 1:
									if ((boxRight < targetLeft || boxLeft > targetRight) && centerY - targetCenterY <= Math.abs(random.nextInt()) % 5)
										if (gapX > 0)
											direction = 3;
										else
										if (gapX < 0)
											direction = 2;
									break;

								case 2:
									if ((boxBottom < targetTop || boxTop > targetBottom) && centerX - targetCenterX <= Math.abs(random.nextInt()) % 5)
										if (gapY > 0)
											direction = 0;
										else
										if (gapY < 0)
											direction = 1;
									break;

								case 3:
									if ((boxBottom < targetTop || boxTop > targetBottom) && targetCenterX - centerX <= Math.abs(random.nextInt()) % 5)
										if (gapY > 0)
											direction = 0;
										else
										if (gapY < 0)
											direction = 1;
									break;
								}
							}
						} else
						{
							playAnim(4 + direction, false);
						}
					} else
					{
						chaseTimer = Math.abs(random.nextInt()) % 40;
						playAnim(0 + direction, false);
						attackPending = false;
					}
				// Type 12 never chases. It either walks home or patrols a fixed loop, while
				// animCounter switches its animation set.
				if (type == 12 && bodySprite.inRange(0, 19) && wallCooldown == 0 && bumpCooldown == 0)
				{
					if (flagBits[1])
					{
						playAnim(moveStateC + direction, false);
						if (posY > spawnY)
							direction = 1;
						else
						if (posY < spawnY)
							direction = 0;
						if (Math.abs(posY - spawnY) <= 1280)
						{
							if (posX <= spawnX)
								direction = 3;
							if (posX >= spawnX)
								direction = 2;
							if (Math.abs(posX - spawnX) <= 1280)
								flagBits[1] = false;
						}
					} else
					{
						playAnim(moveStateC + direction + altSetOffset, false);
						int px = posX >> 8;
						int py = posY >> 8;
						// Captures the patrol anchor points once, 30 pixels left and right of the
						// first patrol position and 30 pixels below it.
						if (patrolInit)
						{
							pointsA[0] = px;
							pointsA[1] = py;
							pointsB[0] = px - 30;
							pointsB[1] = py;
							pointsC[0] = px - 30;
							pointsC[1] = py + 30;
							pointsD[0] = px;
							pointsD[1] = py + 30;
							pointsE[0] = px + 30;
							pointsE[1] = py;
							pointsF[0] = px + 30;
							pointsF[1] = py + 30;
							animCounter = Math.abs(random.nextInt()) % 100;
							patrolInit = false;
						}
						// walk a figure-eight around the start point
						if (patrolA)
						{
							// The leg flags are checked in order within one tick, so a leg that
							// ends hands over at once and the next leg's direction is applied in
							// the same tick. Each corner is reached within 5 pixels on the leg's
							// axis.
							direction = 2;
							if (Math.abs(px - pointsB[0]) <= 5)
							{
								patrolB = true;
								patrolA = false;
							}
						}
						if (patrolB)
						{
							direction = 0;
							if (Math.abs(py - pointsC[1]) <= 5)
							{
								patrolC = true;
								patrolB = false;
							}
						}
						if (patrolC)
						{
							direction = 3;
							if (Math.abs(px - pointsD[0]) <= 5)
							{
								patrolD = true;
								patrolC = false;
							}
						}
						if (patrolD)
						{
							direction = 1;
							if (Math.abs(py - pointsA[1]) <= 5)
							{
								patrolE = true;
								patrolD = false;
							}
						}
						if (patrolE)
						{
							direction = 3;
							if (Math.abs(px - pointsE[0]) <= 5)
							{
								patrolF = true;
								patrolE = false;
							}
						}
						if (patrolF)
						{
							direction = 0;
							if (Math.abs(py - pointsF[1]) <= 5)
							{
								patrolG = true;
								patrolF = false;
							}
						}
						if (patrolG)
						{
							direction = 2;
							if (Math.abs(px - pointsD[0]) <= 5)
							{
								patrolH = true;
								patrolG = false;
							}
						}
						if (patrolH)
						{
							direction = 1;
							if (Math.abs(py - pointsA[1]) <= 5)
							{
								patrolA = true;
								patrolH = false;
							}
						}
					}
					// animCounter starts at a random 0 to 99 and cycles every 100 ticks. Below 50
					// it uses the base set, and from 50 it uses the set 8 higher, restarting
					// animation 16 + direction once at 50.
					if (animCounter == 100)
					{
						animCounter = 0;
					} else
					if (animCounter < 50)
					{
						altSetOffset = 0;
					} else
					if (animCounter >= 50)
					{
						if (animCounter == 50)
							playAnim(16 + direction, true);
						altSetOffset = 8;
					}
					animCounter++;
				}
				// Type 14 uses the chase pattern, attacking with animations 8 to 11 every 20
				// ticks.
				if (type == 14 && bodySprite.inRange(0, 11) && wallCooldown == 0 && bumpCooldown == 0)
					if (Math.abs(gapX) <= 64 && Math.abs(gapY) <= 64)
					{
						chaseTimer++;
						if (overlapsWithinRange(mainActor, reachMarginX, reachMarginY))
						{
							boxLeft = (posX >> 8) + attackBox[0];
							boxRight = (posX >> 8) + attackBox[2];
							boxTop = (posY >> 8) + attackBox[1];
							boxBottom = (posY >> 8) + attackBox[3];
							centerX = boxLeft + (boxRight - boxLeft >> 1);
							centerY = boxTop + (boxBottom - boxTop >> 1);
							targetLeft = (mainActor.posX >> 8) + mainActor.attackBox[0];
							targetRight = (mainActor.posX >> 8) + mainActor.attackBox[2];
							targetTop = (mainActor.posY >> 8) + mainActor.attackBox[1];
							targetBottom = (mainActor.posY >> 8) + mainActor.attackBox[3];
							targetCenterX = targetLeft + (targetRight - targetLeft >> 1);
							targetCenterY = targetTop + (targetBottom - targetTop >> 1);
							gapX = targetCenterX - centerX;
							gapY = targetCenterY - centerY;
							if (attackTick % 20 == 19)
							{
								if (boxRight - 1 <= targetLeft)
									direction = 3;
								else
								if (boxLeft + 1 >= targetRight)
									direction = 2;
								else
								if (boxBottom - 1 <= targetTop)
									direction = 0;
								else
									direction = 1;
								attackPending = false;
								playAnim(8 + direction, true);
							}
							attackTick++;
						} else
						if (chaseTimer % 40 <= 26)
						{
							if (!attackPending)
							{
								direction = Math.abs(random.nextInt()) & 3;
								playAnim(4 + direction, false);
								attackPending = true;
							} else
							{
								switch (direction)
								{
								case 0:
									if ((boxRight < targetLeft || boxLeft > targetRight) && targetCenterY - centerY <= Math.abs(random.nextInt()) % 5)
										if (gapX > 0)
											direction = 3;
										else
										if (gapX < 0)
											direction = 2;
									break;

								case 1:
									if ((boxRight < targetLeft || boxLeft > targetRight) && centerY - targetCenterY <= Math.abs(random.nextInt()) % 5)
										if (gapX > 0)
											direction = 3;
										else
										if (gapX < 0)
											direction = 2;
									break;

								case 2:
									if ((boxBottom < targetTop || boxTop > targetBottom) && centerX - targetCenterX <= Math.abs(random.nextInt()) % 5)
										if (gapY > 0)
											direction = 0;
										else
										if (gapY < 0)
											direction = 1;
									break;

								case 3:
									if ((boxBottom < targetTop || boxTop > targetBottom) && targetCenterX - centerX <= Math.abs(random.nextInt()) % 5)
										if (gapY > 0)
											direction = 0;
										else
										if (gapY < 0)
											direction = 1;
									break;
								}
							}
						} else
						{
							// Gives values 0 to 15. Only 9, about 1 tick in 16, plays the special
							// animation and sets specialFlag for the spawn step.
							randomRoll = Math.abs(random.nextInt() % 16);
							if (randomRoll == 9)
							{
								playAnim(12 + direction, true);
								specialFlag = true;
							} else
							{
								playAnim(4 + direction, false);
							}
						}
					} else
					{
						chaseTimer = Math.abs(random.nextInt()) % 40;
						playAnim(0 + direction, false);
						attackPending = false;
					}
				// Type 15 hides and emerges: emergeOffsets[id] of 0 or 4 selects its animation set,
				// and actor 0 coming within 15 pixels triggers emergence animation 9.
				if (type == 15 && bodySprite.inRange(0, 10) && wallCooldown == 0 && bumpCooldown == 0)
				{
					if (id == 10)
						emergeOffsets[id] = 4;
					if (Math.abs(gapX) <= 64 && Math.abs(gapY) <= 64)
					{
						chaseTimer++;
						if (overlapsWithinRange(mainActor, reachMarginX, reachMarginY))
						{
							boxLeft = (posX >> 8) + attackBox[0];
							boxRight = (posX >> 8) + attackBox[2];
							boxTop = (posY >> 8) + attackBox[1];
							boxBottom = (posY >> 8) + attackBox[3];
							centerX = boxLeft + (boxRight - boxLeft >> 1);
							centerY = boxTop + (boxBottom - boxTop >> 1);
							targetLeft = (mainActor.posX >> 8) + mainActor.attackBox[0];
							targetRight = (mainActor.posX >> 8) + mainActor.attackBox[2];
							targetTop = (mainActor.posY >> 8) + mainActor.attackBox[1];
							targetBottom = (mainActor.posY >> 8) + mainActor.attackBox[3];
							targetCenterX = targetLeft + (targetRight - targetLeft >> 1);
							targetCenterY = targetTop + (targetBottom - targetTop >> 1);
							gapX = targetCenterX - centerX;
							gapY = targetCenterY - centerY;
							// Re-faces every 10 close-range ticks, starting at tick 0.
							if (attackTick % 10 == 0)
							{
								if (boxRight - 1 <= targetLeft)
									direction = 3;
								else
								if (boxLeft + 1 >= targetRight)
									direction = 2;
								else
								if (boxBottom - 1 <= targetTop)
									direction = 0;
								else
									direction = 1;
								attackPending = false;
							}
							// 3840 is 15 pixels in fixed point. The emergence plays once and then
							// stays in effect while the offset is 4.
							if (emergeOffsets[id] != 4 && posX >= mainActor.posX - 3840 && posX <= mainActor.posX + 3840 && posY >= mainActor.posY - 3840 && posY <= mainActor.posY + 3840)
							{
								System.out.println("\u86AF\u8693\u51FA\u6765\u5566\uFF01\uFF01\uFF01\uFF01\uFF01\uFF01\uFF01\uFF01\uFF01\uFF01\uFF01");
								playAnim(9, true);
								emergeOffsets[id] = 4;
							}
							attackTick++;
						} else
						if (chaseTimer % 40 <= 26)
						{
							if (!attackPending)
							{
								playAnim(0 + direction + emergeOffsets[id], false);
								attackPending = true;
							} else
							{
								switch (direction)
								{
								case 0:
									if ((boxRight < targetLeft || boxLeft > targetRight) && targetCenterY - centerY <= Math.abs(random.nextInt()) % 5)
										if (gapX > 0)
											direction = 3;
										else
										if (gapX < 0)
											direction = 2;
									break;

								case 1:
									if ((boxRight < targetLeft || boxLeft > targetRight) && centerY - targetCenterY <= Math.abs(random.nextInt()) % 5)
										if (gapX > 0)
											direction = 3;
										else
										if (gapX < 0)
											direction = 2;
									break;

								case 2:
									if ((boxBottom < targetTop || boxTop > targetBottom) && centerX - targetCenterX <= Math.abs(random.nextInt()) % 5)
										if (gapY > 0)
											direction = 0;
										else
										if (gapY < 0)
											direction = 1;
									break;

								case 3:
									if ((boxBottom < targetTop || boxTop > targetBottom) && targetCenterX - centerX <= Math.abs(random.nextInt()) % 5)
										if (gapY > 0)
											direction = 0;
										else
										if (gapY < 0)
											direction = 1;
									break;
								}
							}
						} else
						{
							playAnim(0 + direction + emergeOffsets[id], false);
						}
					} else
					{
						chaseTimer = Math.abs(random.nextInt()) % 40;
						// On leaving range, an emerged type 15 actor (other than id 10) plays
						// retreat animation 10 and goes back to offset 0. Animation 10 finishing
						// leads to 8.
						if (id != 10 && bodySprite.inRange(4, 7))
						{
							playAnim(10, true);
							emergeOffsets[id] = 0;
						} else
						{
							playAnim(8, false);
						}
						attackPending = false;
					}
				}
				// Type 25 with chasing off plays animation 3 once it reaches 1 or 2, and on its
				// last frame deactivates and returns to spawn.
				if (type == 25 && !chaseEnabled)
				{
					if (bodySprite.inRange(1, 2))
						playAnim(3, true);
					if (bodySprite.notRunning(3, 3))
					{
						clearActive();
						posX = spawnX;
						posY = spawnY;
						if (isFlagged() && commandListId >= 0)
							GameEngine.loadCommandList(commandListId);
					}
				}
				// Type 25 with chasing on goes from 0 to 1 to 2 while actor 0 is within 64 pixels,
				// and from 2 to 4 once actor 0 leaves.
				if (type == 25 && chaseEnabled)
				{
					if (Math.abs(gapX) <= 64 && Math.abs(gapY) <= 64)
					{
						if (overlapsWithinRange(mainActor, reachMarginX, reachMarginY))
						{
							boxLeft = (posX >> 8) + attackBox[0];
							boxRight = (posX >> 8) + attackBox[2];
							boxTop = (posY >> 8) + attackBox[1];
							boxBottom = (posY >> 8) + attackBox[3];
							centerX = boxLeft + (boxRight - boxLeft >> 1);
							centerY = boxTop + (boxBottom - boxTop >> 1);
							targetLeft = (mainActor.posX >> 8) + mainActor.attackBox[0];
							targetRight = (mainActor.posX >> 8) + mainActor.attackBox[2];
							targetTop = (mainActor.posY >> 8) + mainActor.attackBox[1];
							targetBottom = (mainActor.posY >> 8) + mainActor.attackBox[3];
							targetCenterX = targetLeft + (targetRight - targetLeft >> 1);
							targetCenterY = targetTop + (targetBottom - targetTop >> 1);
							gapX = targetCenterX - centerX;
							gapY = targetCenterY - centerY;
						}
						if (bodySprite.inRange(0, 0))
							playAnim(1, false);
						if (bodySprite.notRunning(1, 2))
							playAnim(2, false);
					} else
					if (bodySprite.inRange(2, 2))
						playAnim(4, false);
				}
				// Type 16 uses the chase pattern, but only chase ticks that are a multiple of 10
				// enter the steering branch.
				if (type == 16 && bodySprite.inRange(0, 11) && wallCooldown == 0 && bumpCooldown == 0)
					if (Math.abs(gapX) <= 64 && Math.abs(gapY) <= 64)
					{
						chaseTimer++;
						if (overlapsWithinRange(mainActor, reachMarginX, reachMarginY))
						{
							boxLeft = (posX >> 8) + attackBox[0];
							boxRight = (posX >> 8) + attackBox[2];
							boxTop = (posY >> 8) + attackBox[1];
							boxBottom = (posY >> 8) + attackBox[3];
							centerX = boxLeft + (boxRight - boxLeft >> 1);
							centerY = boxTop + (boxBottom - boxTop >> 1);
							targetLeft = (mainActor.posX >> 8) + mainActor.attackBox[0];
							targetRight = (mainActor.posX >> 8) + mainActor.attackBox[2];
							targetTop = (mainActor.posY >> 8) + mainActor.attackBox[1];
							targetBottom = (mainActor.posY >> 8) + mainActor.attackBox[3];
							targetCenterX = targetLeft + (targetRight - targetLeft >> 1);
							targetCenterY = targetTop + (targetBottom - targetTop >> 1);
							gapX = targetCenterX - centerX;
							gapY = targetCenterY - centerY;
							if (attackTick % 10 == 0)
							{
								if (boxRight - 1 <= targetLeft)
									direction = 3;
								else
								if (boxLeft + 1 >= targetRight)
									direction = 2;
								else
								if (boxBottom - 1 <= targetTop)
									direction = 0;
								else
									direction = 1;
								attackPending = false;
							}
							attackTick++;
						} else
						if (chaseTimer % 10 <= 0)
						{
							if (!attackPending)
							{
								playAnim(0 + direction, false);
								attackPending = true;
							} else
							{
								switch (direction)
								{
								case 0:
									if ((boxRight < targetLeft || boxLeft > targetRight) && targetCenterY - centerY <= Math.abs(random.nextInt()) % 5)
										if (gapX > 0)
											direction = 3;
										else
										if (gapX < 0)
											direction = 2;
									break;

								case 1:
									if ((boxRight < targetLeft || boxLeft > targetRight) && centerY - targetCenterY <= Math.abs(random.nextInt()) % 5)
										if (gapX > 0)
											direction = 3;
										else
										if (gapX < 0)
											direction = 2;
									break;

								case 2:
									if ((boxBottom < targetTop || boxTop > targetBottom) && centerX - targetCenterX <= Math.abs(random.nextInt()) % 5)
										if (gapY > 0)
											direction = 0;
										else
										if (gapY < 0)
											direction = 1;
									break;

								case 3:
									if ((boxBottom < targetTop || boxTop > targetBottom) && targetCenterX - centerX <= Math.abs(random.nextInt()) % 5)
										if (gapY > 0)
											direction = 0;
										else
										if (gapY < 0)
											direction = 1;
									break;
								}
							}
						} else
						{
							playAnim(0 + direction, false);
						}
					} else
					{
						chaseTimer = Math.abs(random.nextInt()) % 40;
						playAnim(8, false);
						attackPending = false;
					}
				// Type 21 works within 96 pixels. It changes form with an effect flash, lines up
				// with actor 0 on one axis and then charges.
				if (type == 21 && bodySprite.inRange(0, 19) && wallCooldown == 0 && bumpCooldown == 0)
					if (Math.abs(gapX) <= 96 && Math.abs(gapY) <= 96)
					{
						if (formOffset != 8)
						{
							effectSprite.setAction(2, true);
							formOffset = 8;
						}
						boxLeft = (posX >> 8) + attackBox[0];
						boxRight = (posX >> 8) + attackBox[2];
						boxTop = (posY >> 8) + attackBox[1];
						boxBottom = (posY >> 8) + attackBox[3];
						centerX = boxLeft + (boxRight - boxLeft >> 1);
						centerY = boxTop + (boxBottom - boxTop >> 1);
						targetLeft = (mainActor.posX >> 8) + mainActor.attackBox[0];
						targetRight = (mainActor.posX >> 8) + mainActor.attackBox[2];
						targetTop = (mainActor.posY >> 8) + mainActor.attackBox[1];
						targetBottom = (mainActor.posY >> 8) + mainActor.attackBox[3];
						targetCenterX = targetLeft + (targetRight - targetLeft >> 1);
						targetCenterY = targetTop + (targetBottom - targetTop >> 1);
						gapX = targetCenterX - centerX;
						gapY = targetCenterY - centerY;
						chaseTimer++;
						// Charge sequence: face the target, move by the step values through useStepX
						// and useStepY, play 16 to 19, then 12 to 15, then leave charge mode.
						if (chargeFlag)
						{
							if (attackPending)
							{
								if (boxRight - 1 <= targetLeft)
									direction = 3;
								else
								if (boxLeft + 1 >= targetRight)
									direction = 2;
								else
								if (boxBottom - 1 <= targetTop)
									direction = 0;
								else
									direction = 1;
								useStepX = true;
								useStepY = true;
								playAnim(16 + direction, false);
								attackPending = false;
							} else
							if (bodySprite.finished(16, 19))
								playAnim(12 + direction, false);
							if (bodySprite.finished(12, 15))
								chargeFlag = false;
							attackTick++;
						} else
						{
							useStepX = false;
							useStepY = false;
							// Closes the smaller gap first. With distX larger it moves vertically
							// toward actor 0 and becomes ready to charge when distY is within
							// 1280, which is 5 pixels.
							distX = Math.abs(posX - mainActor.posX);
							distY = Math.abs(posY - mainActor.posY);
							attackPending = true;
							if (distX > distY)
							{
								if (posY > mainActor.posY)
									direction = 1;
								else
									direction = 0;
								if (distY <= 1280)
									chargeFlag = true;
							} else
							{
								if (posX > mainActor.posX)
									direction = 2;
								else
									direction = 3;
								if (distX <= 1280)
									chargeFlag = true;
							}
							playAnim(4 + direction + formOffset, false);
						}
						idleTimer = 0;
					} else
					{
						useStepX = false;
						useStepY = false;
						// Out of range: after 30 idle ticks it reverts form. Each 80-tick cycle
						// stands for 50 ticks and walks for 30, picking a random direction when a
						// walk loop ends.
						if (idleTimer == 30 && formOffset == 8)
						{
							effectSprite.setAction(2, true);
							formOffset = 0;
						}
						idleTimer++;
						if (idleTimer % 80 < 50)
							playAnim(0 + direction + formOffset, false);
						else
						{
							if (bodySprite.notRunning(4, 7))
								direction = Math.abs(random.nextInt()) % 4;
							playAnim(4 + direction + formOffset, false);
						}
						chargeFlag = false;
						attackPending = false;
					}
				// Type 18 within 96 pixels switches to its close set (closeSetOffset 4) with
				// transition 8 to 11, attacks with 12 to 15 in reach and steers like the others;
				// out of range it switches back through 16 to 19.
				if (type == 18 && bodySprite.inRange(0, 23) && wallCooldown == 0 && bumpCooldown == 0)
					if (Math.abs(gapX) <= 96 && Math.abs(gapY) <= 96)
					{
						chaseTimer++;
						if (bodySprite.finished(8, 11))
							animLocked = false;
						if (overlapsWithinRange(mainActor, 15, 15))
						{
							// The transition runs once per approach, since closeSetOffset stays at 4
							// until the actor leaves range.
							if (closeSetOffset == 0)
							{
								animLocked = true;
								closeSetOffset = 4;
								playAnim(8 + direction, false);
							}
							boxLeft = (posX >> 8) + attackBox[0];
							boxRight = (posX >> 8) + attackBox[2];
							boxTop = (posY >> 8) + attackBox[1];
							boxBottom = (posY >> 8) + attackBox[3];
							centerX = boxLeft + (boxRight - boxLeft >> 1);
							centerY = boxTop + (boxBottom - boxTop >> 1);
							targetLeft = (mainActor.posX >> 8) + mainActor.attackBox[0];
							targetRight = (mainActor.posX >> 8) + mainActor.attackBox[2];
							targetTop = (mainActor.posY >> 8) + mainActor.attackBox[1];
							targetBottom = (mainActor.posY >> 8) + mainActor.attackBox[3];
							targetCenterX = targetLeft + (targetRight - targetLeft >> 1);
							targetCenterY = targetTop + (targetBottom - targetTop >> 1);
							gapX = targetCenterX - centerX;
							gapY = targetCenterY - centerY;
							if (attackPending)
							{
								if (boxRight - 1 <= targetLeft)
									direction = 3;
								else
								if (boxLeft + 1 >= targetRight)
									direction = 2;
								else
								if (boxBottom - 1 <= targetTop)
									direction = 0;
								else
									direction = 1;
								attackPending = false;
								if (!animLocked)
									playAnim(12 + direction, false);
							}
							attackTick++;
						} else
						if (chaseTimer % 40 <= 26)
						{
							if (!animLocked)
								playAnim(0 + direction + closeSetOffset, false);
							attackPending = true;
							switch (direction)
							{
							case 0:
								if ((boxRight < targetLeft || boxLeft > targetRight) && targetCenterY - centerY <= Math.abs(random.nextInt()) % 5)
									if (gapX > 0)
										direction = 3;
									else
									if (gapX < 0)
										direction = 2;
								break;

							case 1:
								if ((boxRight < targetLeft || boxLeft > targetRight) && centerY - targetCenterY <= Math.abs(random.nextInt()) % 5)
									if (gapX > 0)
										direction = 3;
									else
									if (gapX < 0)
										direction = 2;
								break;

							case 2:
								if ((boxBottom < targetTop || boxTop > targetBottom) && centerX - targetCenterX <= Math.abs(random.nextInt()) % 5)
									if (gapY > 0)
										direction = 0;
									else
									if (gapY < 0)
										direction = 1;
								break;

							case 3:
								if ((boxBottom < targetTop || boxTop > targetBottom) && targetCenterX - centerX <= Math.abs(random.nextInt()) % 5)
									if (gapY > 0)
										direction = 0;
									else
									if (gapY < 0)
										direction = 1;
								break;
							}
						}
					} else
					{
						if (closeSetOffset == 4)
						{
							closeSetOffset = 0;
							animLocked = true;
							playAnim(16 + direction, false);
						}
						if (bodySprite.finished(16, 19))
							animLocked = false;
						if (!animLocked)
						{
							// corners of the rectangular route, in fixed-point map coordinates
							int corner0[] = {
								43520, 29696
							}
// The corners in pixels are 43520 >> 8 = 170, 29696 >> 8 = 116, 76800 >> 8 = 300 and 87040 >> 8 =
// 340.
;
							int corner1[] = {
								43520, 76800
							}
;
							int corner2[] = {
								87040, 76800
							}
;
							int corner3[] = {
								87040, 29696
							}
;
							if (Math.abs(posX - corner0[0]) >= 5)
								Math.abs(posY - corner0[1]);
							routeDone = false;
							returningHome = false;
							legDown = true;
							if (returningHome)
							{
								if (posY > corner0[1])
									direction = 1;
								else
								if (posY < corner0[1])
									direction = 0;
								if (Math.abs(posY - corner0[1]) <= 1280)
								{
									if (posX <= corner0[0])
										direction = 3;
									if (posX >= corner0[0])
										direction = 2;
									if (Math.abs(posX - corner0[0]) <= 1280)
									{
										returningHome = false;
										legDown = true;
									}
								}
							} else
							{
								if (legDown)
								{
									direction = 0;
									if (Math.abs(posY - corner1[1]) <= 1280)
									{
										legRight = true;
										legDown = false;
									}
								}
								if (legRight)
								{
									direction = 3;
									if (Math.abs(posX - corner2[0]) <= 1280)
									{
										legUp = true;
										legRight = false;
									}
								}
								if (legUp)
								{
									direction = 1;
									if (Math.abs(posY - corner3[1]) <= 1280)
									{
										legLeft = true;
										legUp = false;
									}
								}
								if (legLeft)
								{
									direction = 2;
									if (Math.abs(posX - corner0[0]) <= 1280)
									{
										legDown = true;
										legLeft = false;
									}
								}
							}
							// The route direction selects a walk animation in the current set.
							playAnim(0 + direction + closeSetOffset, false);
						}
						attackPending = false;
					}
			}
		}
		// Movement step for every live actor. The velocity is applied only if canMove accepts it
		// on the leading edge for the current direction.
		if (!dead)
		{
			if (canMove(velX, velY))
			{
				// With useStepX or useStepY set, the step values replace the velocity on that axis, each
				// checked again with canMove.
				if (useStepX)
				{
					if (canMove(stepX, velY))
						posX += stepX;
				} else
				{
					posX += velX;
				}
				if (useStepY)
				{
					if (canMove(stepX, stepY))
						posY += stepY;
				} else
				{
					posY += velY;
				}
			} else
			{
				// Types 13 and 18 pass through walls and take the velocity anyway. Others are
				// stopped and get a 20-tick AI pause.
				if (type == 13 || type == 18)
				{
					playAnim(edgeSide, false);
					posX += velX;
					posY += velY;
				}
				if (wallCooldown == 0)
					wallCooldown = 20;
				// wallCooldown equals 20 only on the tick it was set, because it is decremented at
				// the end of update, so a blocked enemy picks exactly one new random direction.
				if (wallCooldown == 20 && type >= 9 && type <= 25)
				{
					if (type == 9)
					{
						playAnim(attackStateB + randomDirection(), false);
						attackPending = false;
					} else
					if (type == 10)
					{
						playAnim(4 + randomDirection(), false);
						attackPending = false;
					} else
					if (type == 11)
					{
						playAnim(4 + randomDirection(), false);
						attackPending = false;
					} else
					if (type == 12)
					{
						playAnim(moveStateC + randomDirection() + altSetOffset, false);
						attackPending = false;
					} else
					if (type == 14)
					{
						playAnim(4 + randomDirection(), false);
						attackPending = false;
					} else
					if (type == 15)
					{
						playAnim(0 + randomDirection() + emergeOffsets[id], false);
						attackPending = false;
					}
				}
			}
			// Collision with another actor undoes this tick's move. Bumping into anyone other than
			// actor 0 also starts bumpCooldown and a new direction, and types 13 and 18 step back
			// one more velocity.
			if (findTarget())
			{
				if (useStepX)
					posX -= stepX;
				else
					posX -= velX;
				if (useStepY)
					posY -= stepY;
				else
					posY -= velY;
				if (target != SceneManager.actors[0])
				{
					if (type == 13 || type == 18)
					{
						playAnim(edgeSide, false);
						posX -= velX;
						posY -= velY;
					}
					if (bumpCooldown == 0)
						bumpCooldown = 20;
					if (bumpCooldown == 20 && type >= 9 && type <= 25)
					{
						if (type == 9)
						{
							playAnim(attackStateB + randomDirection(), false);
							attackPending = false;
						} else
						if (type == 10)
						{
							playAnim(4 + randomDirection(), false);
							attackPending = false;
						} else
						if (type == 11)
						{
							playAnim(4 + randomDirection(), false);
							attackPending = false;
						} else
						if (type == 12)
						{
							playAnim(moveStateC + randomDirection() + altSetOffset, false);
							attackPending = false;
						} else
						if (type == 14)
						{
							playAnim(4 + randomDirection(), false);
							attackPending = false;
						} else
						if (type == 15)
						{
							playAnim(0 + randomDirection() + emergeOffsets[id], false);
							attackPending = false;
						}
					}
				}
			}
			// Both cooldowns decay by one per tick and stop at 0, which lets the AI branches run
			// again.
			wallCooldown--;
			if (wallCooldown < 0)
				wallCooldown = 0;
			bumpCooldown--;
			if (bumpCooldown < 0)
				bumpCooldown = 0;
		}
	}

	/**
	 * Death is simply hp at or below zero. adjustHp keeps hp from going negative.
	 */
	final boolean isDead()
	{
		if (hp <= 0)
			return true;
		return false;
	}

	/**
	 * Tests this actor's per-frame body rectangle against the other actor's per-frame attack
	 * rectangle, which the sprite data stores as four signed bytes per frame. An actor never
	 * overlaps itself.
	 */
	final boolean overlaps(Actor other)
	{
		if (this == other)
			return false;
		bodyRectIndex = bodySprite.currentFrame << 2;
		attackRectIndex = other.bodySprite.currentFrame << 2;
		bodyRects = bodySprite.data.bodyBoxes;
		attackRects = other.bodySprite.data.attackBoxes;
		// A frame whose rectangle has no positive width and height on either side cannot collide,
		// so frames without a hitbox are skipped.
		if (bodyRects[bodyRectIndex + 2] - bodyRects[bodyRectIndex] > 0 && bodyRects[bodyRectIndex + 3] - bodyRects[bodyRectIndex + 1] > 0 && (attackRects[attackRectIndex + 2] - attackRects[attackRectIndex]) > 0 && (attackRects[attackRectIndex + 3] - attackRects[attackRectIndex + 1]) > 0)
		{
			// One-dimensional overlap: take the width of whichever rectangle starts first and
			// require the gap between the left edges to be within it. For example, A at 10 with
			// width 8 and B at 16 give 6 <= 8, so they overlap. Touching edges count.
			overlapW = (posX >> 8) + bodyRects[bodyRectIndex] >= (other.posX >> 8) + attackRects[attackRectIndex] ? attackRects[attackRectIndex + 2] - attackRects[attackRectIndex] : bodyRects[bodyRectIndex + 2] - bodyRects[bodyRectIndex];
			overlapH = (posY >> 8) + bodyRects[bodyRectIndex + 1] >= (other.posY >> 8) + attackRects[attackRectIndex + 1] ? attackRects[attackRectIndex + 3] - attackRects[attackRectIndex + 1] : bodyRects[bodyRectIndex + 3] - bodyRects[bodyRectIndex + 1];
			if (Math.abs((other.posX >> 8) + attackRects[attackRectIndex] - ((posX >> 8) + bodyRects[bodyRectIndex])) <= overlapW && Math.abs((other.posY >> 8) + attackRects[attackRectIndex + 1] - ((posY >> 8) + bodyRects[bodyRectIndex + 1])) <= overlapH)
				return true;
		}
		return false;
	}

	/**
	 * Adds delta, clamps to 0..hpCap and returns the change actually applied. With hp 10, cap 100
	 * and delta -25, hp becomes 0 and the method returns -10.
	 */
	final int adjustHp(int delta)
	{
		savedHp = hp;
		hp += delta;
		if (hp < 0)
			hp = 0;
		if (hp > hpCap)
			hp = hpCap;
		return hp - savedHp;
	}

	/**
	 * Raises the cap by delta and returns the change, as adjustHp does: cap 100 and delta 20 give
	 * a cap of 120 and a return value of 20.
	 */
	final int adjustMaxHp(int delta)
	{
		savedMax = hpCap;
		hpCap += delta;
		return hpCap - savedMax;
	}

	/**
	 * Looks for the first other live, active, on-screen, non-hero actor whose attack box overlaps
	 * this one's. The type test skips every actor whose own type is not 5, so only type 5 actors
	 * can find a target.
	 */
	private boolean findTarget()
	{
		target = null;
		for (int i = 0; i < SceneManager.activeCount; i++)
		{
			if (SceneManager.activeActors[i].dead || this == SceneManager.activeActors[i] || type < 5 || type > 5 || SceneManager.activeActors[i].type == 0 || !SceneManager.activeActors[i].isActive() || !SceneManager.activeActors[i].isOnScreen() || !overlapsWithin(SceneManager.activeActors[i], 1))
				continue;
			target = SceneManager.activeActors[i];
			return true;
		}

		return false;
	}

	/**
	 * Picks a random direction different from the current one by retrying, which takes 4/3 draws
	 * on average, then stores it in direction and returns it.
	 */
	private int randomDirection()
	{
		retryFlag = true;
		randomDir = 0;
		while (retryFlag) 
		{
			randomDir = Math.abs(random.nextInt()) & 3;
			retryFlag = randomDir == direction;
		}
		direction = randomDir;
		return randomDir;
	}

	/**
	 * Box overlap with three modes. Mode 0 tests this attack box against the other's body box,
	 * mode 1 tests the two attack boxes, and mode 2 tests attack boxes grown by each actor's
	 * reachMarginX and reachMarginY on every side. Any other mode returns false.
	 */
	final boolean overlapsWithin(Actor other, int mode)
	{
		if (mode == 0)
		{
			overlapWidth = (posX >> 8) + attackBox[0] >= (other.posX >> 8) + other.hitBox[0] ? other.hitBox[2] - other.hitBox[0] : attackBox[2] - attackBox[0];
			overlapHeight = (posY >> 8) + attackBox[1] >= (other.posY >> 8) + other.hitBox[1] ? other.hitBox[3] - other.hitBox[1] : attackBox[3] - attackBox[1];
			if (Math.abs((other.posX >> 8) + other.hitBox[0] - ((posX >> 8) + attackBox[0])) <= overlapWidth && Math.abs((other.posY >> 8) + other.hitBox[1] - ((posY >> 8) + attackBox[1])) <= overlapHeight)
				return true;
		} else
		if (mode == 1)
		{
			overlapWidth = (posX >> 8) + attackBox[0] >= (other.posX >> 8) + other.attackBox[0] ? other.attackBox[2] - other.attackBox[0] : attackBox[2] - attackBox[0];
			overlapHeight = (posY >> 8) + attackBox[1] >= (other.posY >> 8) + other.attackBox[1] ? other.attackBox[3] - other.attackBox[1] : attackBox[3] - attackBox[1];
			if (Math.abs((other.posX >> 8) + other.attackBox[0] - ((posX >> 8) + attackBox[0])) <= overlapWidth && Math.abs((other.posY >> 8) + other.attackBox[1] - ((posY >> 8) + attackBox[1])) <= overlapHeight)
				return true;
		} else
		if (mode == 2)
		{
			overlapWidth = (posX >> 8) + attackBox[0] - reachMarginX >= (other.posX >> 8) + other.attackBox[0] - other.reachMarginX ? other.attackBox[2] - other.attackBox[0] + (other.reachMarginX << 1) : attackBox[2] - attackBox[0] + (reachMarginX << 1);
			overlapHeight = (posY >> 8) + attackBox[1] - reachMarginY >= (other.posY >> 8) + other.attackBox[1] - other.reachMarginY ? other.attackBox[3] - other.attackBox[1] + (other.reachMarginY << 1) : attackBox[3] - attackBox[1] + (reachMarginY << 1);
			if (Math.abs((other.posX >> 8) + other.attackBox[0] - other.reachMarginX - ((posX >> 8) + attackBox[0] - reachMarginX)) <= overlapWidth && Math.abs((other.posY >> 8) + other.attackBox[1] - other.reachMarginY - ((posY >> 8) + attackBox[1] - reachMarginY)) <= overlapHeight)
				return true;
		} else
		{
			return false;
		}
		return false;
	}

	/**
	 * Tests this actor's attack box, grown by rangeX and rangeY on each side, against the other's
	 * plain attack box. For example, a 16-pixel box with rangeX 10 becomes 36 pixels wide.
	 */
	private boolean overlapsWithinRange(Actor other, int rangeX, int rangeY)
	{
		overlapWidth = (posX >> 8) + attackBox[0] - rangeX >= (other.posX >> 8) + other.attackBox[0] ? other.attackBox[2] - other.attackBox[0] : attackBox[2] - attackBox[0] + (rangeX << 1);
		overlapHeight = (posY >> 8) + attackBox[1] - rangeY >= (other.posY >> 8) + other.attackBox[1] ? other.attackBox[3] - other.attackBox[1] : attackBox[3] - attackBox[1] + (rangeY << 1);
		if (Math.abs((other.posX >> 8) + other.attackBox[0] - ((posX >> 8) + attackBox[0] - rangeX)) <= overlapWidth && Math.abs((other.posY >> 8) + other.attackBox[1] - ((posY >> 8) + attackBox[1] - rangeY)) <= overlapHeight)
			return true;
		return false;
	}

	/**
	 * Tile collision test for the leading edge only. Direction 0 tests the bottom row after adding
	 * dy, 1 the top row, 2 the left column after adding dx, 3 the right column. Any other
	 * direction passes.
	 */
	final boolean canMove(int dx, int dy)
	{
		switch (direction)
		{
		case 0 :
			// Any tile value of 0 or more blocks, so passable tiles are negative. An edge point
			// outside the map also blocks.
			tileStart = tileIndex((posX >> 8) + hitBox[0], (posY + dy >> 8) + hitBox[3]);
			tileEnd = tileIndex((posX >> 8) + hitBox[2], (posY + dy >> 8) + hitBox[3]);
			if (tileStart == -1 || tileEnd == -1)
				return false;
			for (int tile = tileStart; tile <= tileEnd; tile++)
				if (SceneManager.tileLayers[SceneManager.maxLayer][tile] >= 0)
					return false;

			break;

		case 1 :
			tileStart = tileIndex((posX >> 8) + hitBox[0], (posY + dy >> 8) + hitBox[1]);
			tileEnd = tileIndex((posX >> 8) + hitBox[2], (posY + dy >> 8) + hitBox[1]);
			if (tileStart == -1 || tileEnd == -1)
				return false;
			for (int tile = tileStart; tile <= tileEnd; tile++)
				if (SceneManager.tileLayers[SceneManager.maxLayer][tile] >= 0)
					return false;

			break;

		case 2 : 
			tileStart = tileIndex((posX + dx >> 8) + hitBox[0], (posY >> 8) + hitBox[1]);
			tileEnd = tileIndex((posX + dx >> 8) + hitBox[0], (posY >> 8) + hitBox[3]);
			if (tileStart == -1 || tileEnd == -1)
				return false;
			// Vertical edges step one map row per tile by adding mapWidth to the tile index.
			for (int tile = tileStart; tile <= tileEnd; tile += SceneManager.mapWidth)
				if (SceneManager.tileLayers[SceneManager.maxLayer][tile] >= 0)
					return false;

			break;

		case 3 : 
			tileStart = tileIndex((posX + dx >> 8) + hitBox[2], (posY >> 8) + hitBox[1]);
			tileEnd = tileIndex((posX + dx >> 8) + hitBox[2], (posY >> 8) + hitBox[3]);
			if (tileStart == -1 || tileEnd == -1)
				return false;
			for (int tile = tileStart; tile <= tileEnd; tile += SceneManager.mapWidth)
				if (SceneManager.tileLayers[SceneManager.maxLayer][tile] >= 0)
					return false;

			break;
		}
		return true;
	}

	/**
	 * Converts a pixel point to a row-major index of 16-pixel tiles, or -1 outside the map. With
	 * mapWidth 20, the point (35, 50) gives 2 + 3 * 20 = 62.
	 */
	private static int tileIndex(int px, int py)
	{
		if (px < 0 || px >= SceneManager.mapWidth << 4 || py < 0 || py >= SceneManager.mapHeight << 4)
			return -1;
		else
			return (px >> 4) + (py >> 4) * SceneManager.mapWidth;
	}

	/**
	 * Tests whether the body box's top-left corner lies within 240 by 320 pixels past the camera
	 * origin, or within the box size before it. With cameraX 100, a corner at x 330 passes because
	 * 230 <= 240.
	 */
	public final boolean isOnScreen()
	{
		rangeW = (posX >> 8) + hitBox[0] >= SceneManager.cameraX ? 240 : hitBox[2] - hitBox[0];
		rangeH = (posY >> 8) + hitBox[1] >= SceneManager.cameraY ? 320 : hitBox[3] - hitBox[1];
		if (Math.abs(SceneManager.cameraX - ((posX >> 8) + hitBox[0])) <= rangeW && Math.abs(SceneManager.cameraY - ((posY >> 8) + hitBox[1])) <= rangeH)
			return true;
		return false;
	}

	public final void setDirection(int dir)
	{
		direction = dir;
	}

	public final void clearActive()
	{
		// The byte is widened to int for the mask and narrowed back, so only bit 3 is cleared and
		// the other state bits are kept.
		state &= 0xfffffff7;
	}

	public final void setActive()
	{
		state |= 8;
	}

	public final boolean isActive()
	{
		if ((state & 8) != 0)
			return true;
		return false;
	}

	public final boolean isFlagged()
	{
		if ((state & 1) != 0)
			return true;
		return false;
	}

	/**
	 * Switches the body animation and reloads movement from its table: four speeds per animation,
	 * at index anim * 4 + 0..3, each applied only if its moveFlags bit is set. When setAction
	 * returns false, nothing else changes and the current speeds stay.
	 */
	public final void playAnim(int anim, boolean restart)
	{
		if (!bodySprite.setAction(anim, restart))
			return;
		stepY = 0;
		stepX = 0;
		velY = 0;
		velX = 0;
		// Animation 5, for example, reads entries 20 to 23 of moveSpeeds.
		animFlags = bodySprite.data.moveFlags[bodySprite.action];
		speedBonusPendingX = true;
		speedBonusPendingY = true;
		if ((animFlags & 1) != 0)
			velX = bodySprite.data.moveSpeeds[bodySprite.action << 2];
		if ((animFlags & 2) != 0)
			velY = bodySprite.data.moveSpeeds[(bodySprite.action << 2) + 1];
		if ((animFlags & 4) != 0)
			stepX = bodySprite.data.moveSpeeds[(bodySprite.action << 2) + 2];
		if ((animFlags & 8) != 0)
			stepY = bodySprite.data.moveSpeeds[(bodySprite.action << 2) + 3];
	}

	/**
	 * Draws each live floating number at its floatingX, floatingY position, raises it 2 pixels per
	 * call and retires it after 16 draws.
	 */
	public final void drawHitEffects(int offsetX, int offsetY)
	{
		for (int i = 0; i < floatingAlive.length; i++)
		{
			if (!floatingAlive[i])
				continue;
			SceneManager.drawDigits((new StringBuffer()).append("").append(floatingValue[i]).toString(), floatingX[i] - offsetX, floatingY[i] - offsetY, 0);
			floatingY[i] -= 2;
			floatingAge[i]++;
			if (floatingAge[i] > 15)
				floatingAlive[i] = false;
		}

	}

	/**
	 * Draws the body at its pixel position minus the camera offset, then the prompt, the hit flash
	 * and the floating numbers, and finally resets the clip to the 240 by 320 screen.
	 */
	void render(int offsetX, int offsetY)
	{
		// skip every other frame so the actor blinks
		if (deathTicks % 2 == 1)
			return;
		drawX = (posX >> 8) - offsetX;
		drawY = (posY >> 8) - offsetY;
		bodySprite.draw(SceneManager.animImages, drawX, drawY);
		if (promptSprite != null)
		{
			// Advances the prompt on its current animation without restarting it, and draws it
			// only during animations 1 to 5.
			promptSprite.setAction(promptSprite.action, false);
			if (promptSprite.inRange(1, 5))
				if (type == 7 && bodySprite.action == 17)
					promptSprite.draw(SceneManager.animImages, drawX, drawY - 8);
				else
					promptSprite.draw(SceneManager.animImages, drawX, drawY - 35);
		}
		if (effectSprite.inRange(1, 3))
			effectSprite.draw(SceneManager.animImages, drawX, drawY);
		drawHitEffects(offsetX, offsetY);
		GameEngine.graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Builds a new actor from this one's loaded configuration: new sprite runners, copied box and
	 * flag arrays, the same parameters, placed at this actor's spawn point. Runtime combat state
	 * starts fresh, and the prompt, partnerSprite and paramR are not copied.
	 */
	private Actor duplicate()
	{
		Actor copy = new Actor();
		copy.type = type;
		copy.bodySprite = new ScriptRunner(SceneManager.anims[type]);
		copy.effectSprite = new ScriptRunner(SceneManager.anims[1]);
		copy.effectSprite.action = 0;
		copy.animTimer = 0;
		copy.initialAnim = copy.bodySprite.action = initialAnim;
		copy.flagsByte = flagsByte;
		copy.flagBits = new boolean[4];
		System.arraycopy(flagBits, 0, copy.flagBits, 0, 4);
		copy.state = state;
		copy.spawnX = copy.posX = spawnX;
		copy.spawnY = copy.posY = spawnY;
		copy.label = label;
		copy.id = id;
		copy.commandListId = commandListId;
		copy.hitBox = new int[4];
		System.arraycopy(hitBox, 0, copy.hitBox, 0, 4);
		copy.attackBox = new int[4];
		System.arraycopy(attackBox, 0, copy.attackBox, 0, 4);
		copy.paramJ = paramJ;
		copy.paramK = paramK;
		copy.paramL = paramL;
		copy.hpCap = hpCap;
		copy.hp = hp;
		copy.attack = attack;
		copy.defense = defense;
		copy.money = money;
		copy.paramW = paramW;
		return copy;
	}

	/**
	 * Sets the position in fixed-point units without changing the spawn point.
	 */
	private void setPosition(int fixedX, int fixedY)
	{
		posX = fixedX;
		posY = fixedY;
	}
}
