package server.model.players;

import org.apache.mina.core.session.IoSession;

import server.Config;
import server.Server;
import server.event.Event;
import server.event.EventContainer;
import server.event.EventManager;
import server.model.GameEntity;
import server.model.GameObject;
import server.model.content.GameRoomManager;
import server.model.content.gamemode.GameInstance;
import server.model.content.gamemode.GameInstanceManager;
import server.model.items.GroundItemManager;
import server.networking.Stream;
import server.util.MathUtil;

/**
 * A connected client. Every helper module is built in the constructor with this player as its
 * owner, and update() runs once per server tick.
 */
public class Player extends GameEntity implements GameObject {

	/**
	 * The session being used by the client.
	 */
	private IoSession session;

	/**
	 * The out stream being used to send packets to the client.
	 */
	public Stream outStream;

	/**
	 * Packet sender class.
	 */
	private PlayerPackets playerPackets;

	/**
	 * Commands for use by this player.
	 */
	private PlayerCommands playerCommands;

	/**
	 * Player saving/loading class.
	 */
	private PlayerSaving playerSaving;

	/**
	 * Player assistant.
	 */
	private PlayerAssistant playerAssistant;

	/**
	 * Persistent things like score and kills etc..
	 */
	private PlayerGameData playerGameData;

	/**
	 * Inventory access.
	 */
	private PlayerInventory playerInventory;

	private PlayerBankVault playerBankVault;

	/**
	 * Equipment access.
	 */
	private PlayerEquipment playerEquipment;

	private PlayerShops playerShops;

	private PlayerKillMessage playerFanfair;

	private PlayerWallet playerWallet;

	private PlayerLogging playerLogging;

	private PlayerHighscoreData playerHighscoreData;

	private PlayerForging playerForging;

	private PlayerTrophyRoom trophyRoom;

	private PlayerDailyTasks playerDailyTasks;

	/**
	 * IP address.
	 */
	public String ipAddress;

	/**
	 * Is this player still connected?
	 */
	public boolean isConnected;

	/**
	 * The update count from the server to the player. If there were no
	 * successful updates at all by this threshold it would indicate that the
	 * client has disconnected.
	 */
	public int lastUpdateCount;

	/**
	 * The player's permissions.
	 */
	public int playerRights;

	/**
	 * The player's username.
	 */
	public String name;

	/**
	 * The player's password.
	 */
	public String password;

	/**
	 * Referral code for loading players account.
	 */
	public String referral;

	public int tickCount;

	public int minutesPlayed;

	public float animX;
	public float animZ;
	public float magnitude;
	public boolean aiming;
	public boolean jumpTrigger;
	public byte flags;
	public float lookAngle;
	public String skin;

	public boolean appearenceUpdateRequired;

	public int accountID;

	public String fpsAnimation;
	public String thirdPersonAnimation;

	public boolean viewingGameRooms = false;

	public int score;
	public int overallScore;
	public int hitFlag;
	public int damage;
	public boolean isGrounded;
	public float fallDistance;
	public int hitPoints;
	public float reloadSpeedMultiplier;
	public int chosenCharacterIndex;

	/*
	 * Timescale constants when drowing.
	 */
	private static final float ONE_SECOND = 10f;
	/**
	 * Both values are tick counts, not seconds: ten ticks stand for one second here.
	 */
	private static final float TEN_SECOND = 100f;

	/*
	 * This is the length of the time in seconds that the pool will slowly
	 * deplete
	 */
	public static final float MAX_BREATH_TIME = 100f;

	/*
	 * The amount that the timer should drop per second by. If we are to have 10
	 * seconds breath time, then this value should be 10, similarly if we want
	 * ten seconds then it should be 100.
	 */
	public float breath = MAX_BREATH_TIME;

	/*
	 * At which height Y, does the player need to go under in order to take a
	 * breather. The lower the value the deeper he needs to go.
	 */
	private static final float WATER_HEIGHT = 20f;

	/*
	 * This is used so we can count DOWN from the starting tick.
	 */
	private float drowningStartTick = 0;

	/**
	 * Once we trigger the underwater slide, we want to turn off that call.
	 */
	private boolean triggerClientSliderOnce = false;

	/**
	 * Can equip items. (Used when player is dead).
	 */
	public boolean canEquipItems = true;

	public String loginSecret;

	public String voiceChatID = "null";

	public int[] nftWeaponIds;

	/**
	 * The helpers are created first because the steps below already call getPP() and getPA().
	 * Moving those calls above the helper construction would dereference null.
	 */
	public Player(IoSession session) {
		playerPackets = new PlayerPackets(this);
		playerCommands = new PlayerCommands(this);
		playerSaving = new PlayerSaving(this);
		playerAssistant = new PlayerAssistant(this);
		playerGameData = new PlayerGameData(this);
		playerInventory = new PlayerInventory(this);
		playerBankVault = new PlayerBankVault(this);
		playerEquipment = new PlayerEquipment(this);
		playerShops = new PlayerShops(this);
		playerFanfair = new PlayerKillMessage(this);
		playerWallet = new PlayerWallet(this);
		playerLogging = new PlayerLogging(this);
		playerHighscoreData = new PlayerHighscoreData(this);
		playerForging = new PlayerForging(this);
		trophyRoom = new PlayerTrophyRoom(this);
		playerDailyTasks = new PlayerDailyTasks(this);
		outStream = new Stream(1024);
		this.session = session;
		isConnected = true;
		lastUpdateCount = 0;
		isGrounded = true;
		fallDistance = 0;
		playerRights = 0;
		ipAddress = session.getRemoteAddress().toString();
		tickCount = 0;
		gameInstanceId = -1;
		fpsAnimation = "";
		thirdPersonAnimation = "";
		appearenceUpdateRequired = true;
		// The starting skin is index 0 until the player picks another.
		skin = getPA().getSkin(0);
		reloadSpeedMultiplier = 1;
		fractionalDiviDroppedThisInstance = 0;
		fractionalDiviCollectedThisInstance = 0;
		fractionalDogeDroppedThisInstance = 0;
		fractionalDogeCollectedThisInstance = 0;
		getPP().sendFrame("Collected_Divi_Amount", "" + fractionalDiviDroppedThisInstance);
		getPP().sendFrame("Collected_Doge_Amount", "" + fractionalDogeDroppedThisInstance);
		// SetPlayerHealth must run before maxHP is read, so a new player starts at full health.
		getPA().SetPlayerHealth();
		hitPoints = (int) getPA().maxHP;

		// Equipment everybody should have.
		getEquipment().equipment[PlayerEquipment.PLAYER_WEAPON] = 0;
		getEquipment().equipmentN[PlayerEquipment.PLAYER_WEAPON] = 1;
	}

	@Override
	public void init() {
		System.out.println(name + " has logged in.");
		// Each event stops itself in process(), so the work in stop() runs once, after the
		// interval given as the last argument.
		EventManager.getInstance().addEvent(this, new Event() {

			@Override
			public void process(EventContainer container) {
				container.stop();
			}

			@Override
			public void stop(EventContainer container) {
				Player p = (Player) container.getOwner();
				p.getPP().sendMessage(Config.WELCOME_MESSAGE);

				p.appearenceUpdateRequired = true;

				p.getCommands().handleCommand("/lobby");

				p.getPA().resetAmmo();

				p.getWallet().checkWalletNFTs();

				getPP().sendFrame("update_text", "");
				getPP().sendFrame("update_text_2", "");

				getPP().sendFrame("waveinfo_message_1", "");
				getPP().sendFrame("waveinfo_message_2", ""); 

				p.getWallet().checkForRegisteredNumber();

				// The newcomer is sent the appearance of every online player, itself included.
				for (Player p2 : PlayerManager.getInstance().players) {
					if (p2 != null) {
						p.getPP().sendAppearenceUpdate(p2.uuid, p2);
					}
				}
			}

		}, 1);

		// Process held login details, duplicates replaced with more recent versions.
		EventManager.getInstance().addEvent(this, new Event() {
			@Override
			public void process(EventContainer container) {
				container.stop();
			}

			@Override
			public void stop(EventContainer container) {
				// A pending number longer than 5 characters replaces the registered one and is
				// then cleared. If the registered number is still shorter than 5, the registration
				// interface opens.
				Player p = (Player) container.getOwner();
				if (p.getWallet().newWalletMobileNumber.length() > 5) {
					p.getWallet().setRegisteredNumber(p.getWallet().newWalletMobileNumber);
					p.getWallet().newWalletMobileNumber = "";
				}
				if (p.getWallet().getRegisteredNumber().length() < 5) {
					p.getPP().sendInterface("DiviGoCanvas", 1);
				}
			}

		}, 50);

		// Ground items are sent on their own, shorter delay than the wallet checks.
		EventManager.getInstance().addEvent(this, new Event() {

			@Override
			public void process(EventContainer container) {
				container.stop();
			}

			@Override
			public void stop(EventContainer container) {
				Player p = (Player) container.getOwner();
				GroundItemManager.getInstance().sendGroundItems(p);
			}

		}, 8);
	}

	public boolean isAlive() {
		return hitPoints > 0;
	}

	@Override
	public void update() {
		// lastUpdateCount grows by one every tick. Unless it is reset, the player is marked
		// disconnected on the 52nd update.
		if (lastUpdateCount > 50) {
			isConnected = false;
		}

		// 60000 / SERVER_TICK_RATE is the number of ticks per minute; a rate of 600 gives every
		// 100th tick. tickCount is tested before it advances, so the very first update already
		// counts a minute. The tick rate must be non-zero.
		if (tickCount % (60000 / Config.SERVER_TICK_RATE) == 0) {
			minutesPlayed += 1;
		}

		// -1 means no pending shutdown. The number shown is updateTicks / 10 and is refreshed on
		// every 10th value, so 300 shows 30.
		if (Server.updateTicks != -1) {
			if (Server.updateTicks % 10 == 0) {
				getPP().sendFrame("update_text", "SYSTEM UPDATE: " + (Server.updateTicks / 10));
			}
			getPP().sendFrame("update_text_2", "PLEASE END YOUR GAME AND LOG OUT");
		}

		// Both run before the counters advance, so they see this tick's tickCount.
		PassiveHealing();
		CalculateUnderWaterBreathing();

		lastUpdateCount = lastUpdateCount + 1;
		tickCount = tickCount + 1;
	}

	/**
	 * Characters 24 and 14 heal every living player in their instance within a distance of 10, the
	 * healer included, once every 100 ticks. Character 24 restores 10 hit points and 14 restores
	 * 20, capped at the target's maxHP.
	 */
	private void PassiveHealing() {
		// Passive healing ability, don't join a session without a gameInstanceId, note,
		// we're looping through all players in the session, eg: TDM or BR etc..
		if ((chosenCharacterIndex == 24 || chosenCharacterIndex == 14) && gameInstanceId != -1
				&& tickCount % TEN_SECOND == 0) {
			// Ids that resolve to no player come back as null and are skipped by the check below.
			for (int i = 0; i < getGameInstance().players.length; i++) {
				Player otherPlayer = PlayerManager.getInstance().getPlayerWithId(getGameInstance().players[i]);

				// If the distance in the X,Z to the heal range then inflict the healing, never
				// forget to check isAlive(), we don't want to re-enliven the dead.
				if (otherPlayer != null && otherPlayer.isAlive()
						&& MathUtil.distance(x, z, otherPlayer.x, otherPlayer.z) < 10.0d) {

					int amountToHeal = chosenCharacterIndex == 24 ? 10 : 20;
					otherPlayer.hitPoints += amountToHeal;

					// Check to see if we need to limit the healing, i.e. when we go above our max
					// health.
					float maxHP = otherPlayer.getPA().maxHP;
					if (otherPlayer.hitPoints > maxHP) {
						otherPlayer.hitPoints = (int) maxHP;
					}
				}
			}
		}
	}

	/*
	 * When you go under the water you start to drown, above the water you start to
	 * breath again. This of course is amplified.
	 */
	private void CalculateUnderWaterBreathing() {
		// Outside an instance or when dead, breath keeps its last value.
		if (gameInstanceId == -1 || !isAlive()) {
			return;
		}

		boolean isUnderwater = y < WATER_HEIGHT;
		if (isUnderwater) {
			// Breath drops by one per tick from 100 and reaches 0 after 100 ticks below y 20. From
			// then on, 100 damage lands each time the ticks since the last surfaced tick are a
			// multiple of 10. If the player last surfaced at tick 500, hits land at 610, 620 and
			// so on.
			if (breath == 0f && (tickCount - drowningStartTick) % ONE_SECOND == 0) {
				getPA().dealDamage(100);

				// Drown sound, and underwater sound.
				getPP().sendInterface("ScreenFlash", 1);
				getPP().sendSound("Player_Drowning");
			}

			// The underwater slider is sent once per dive; surfacing re-arms it.
			if (!triggerClientSliderOnce) {
				triggerClientSliderOnce = true;
				getPP().sendUnderWater(10);
			}

			// The clamp holds breath at exactly 0f, which the equality test above relies on.
			breath -= 1.0f;
			if (breath <= 0) {
				breath = 0;
			}
		} else {
			// Surfacing refills breath completely in one tick and records the tick the next
			// drowning count starts from.
			breath = MAX_BREATH_TIME;
			drowningStartTick = tickCount;
			triggerClientSliderOnce = false;
		}
	}

	/**
	 * The player leaves any game instance first, then is saved, then the session closes.
	 * close(false) lets MINA flush queued writes before closing.
	 */
	@Override
	public void destruct() {
		System.out.println(name + " Has logged out.");

		// This is here in-case the account logs out whilst in a game instance.
		GameInstanceManager.leaveInstance(this);
		GameRoomManager.getInstance().leaveGameRoom(uuid);
		PlayerManager.getInstance().broadcastRoomUpdate();

		getSaving().savePlayer();

		getSession().close(false);
	}

	public PlayerPackets getPP() {
		return playerPackets;
	}

	public PlayerCommands getCommands() {
		return playerCommands;
	}

	public PlayerSaving getSaving() {
		return playerSaving;
	}

	public PlayerAssistant getPA() {
		return playerAssistant;
	}

	public PlayerGameData getPGD() {
		return playerGameData;
	}

	public PlayerInventory getInventory() {
		return playerInventory;
	}

	public PlayerBankVault getBankVault() {
		return playerBankVault;
	}

	public PlayerEquipment getEquipment() {
		return playerEquipment;
	}

	public PlayerShops getShops() {
		return playerShops;
	}

	public PlayerKillMessage getFanfair() {
		return playerFanfair;
	}

	public PlayerWallet getWallet() {
		return playerWallet;
	}

	public PlayerLogging getLogging() {
		return playerLogging;
	}

	public PlayerHighscoreData getHighscoreData() {
		return playerHighscoreData;
	}

	public PlayerForging getForging() {
		return playerForging;
	}

	public PlayerTrophyRoom getTrophyRoom() {
		return trophyRoom;
	}

	public PlayerDailyTasks getTasks() {
		return playerDailyTasks;
	}

	public IoSession getSession() {
		return session;
	}

	public GameInstance getGameInstance() {
		return GameInstanceManager.getInstance(gameInstanceId);
	}

	int debugInt = 0;
	public boolean godMode = false;
	public boolean noClip = false;

	/**
	 * Per-instance coin counters. The constructor resets only the Divi and Doge ones.
	 */
	public int fractionalDiviDroppedThisInstance = 0;
	public int fractionalDiviCollectedThisInstance = 0;
	public int fractionalDogeDroppedThisInstance = 0;
	public int fractionalDogeCollectedThisInstance = 0;
	public int fractionalCoreDroppedThisInstance = 0;
	public int fractionalCoreCollectedThisInstance = 0;
	public int fractionalFlareDroppedThisInstance = 0;
	public int fractionalFlareCollectedThisInstance = 0;
	public int currentWave = 0;

}
