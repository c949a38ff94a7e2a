package server.model.players;

import server.event.EventManager;
import server.model.content.dailytasks.DailyTasksData;
import server.model.content.gamemode.GameInstance;
import server.model.content.gamemode.GameInstanceManager;
import server.model.items.ItemDef;
import server.model.players.event.SpectateEvent;
import server.util.Misc;
import server.util.Vector2;

/**
 * Health, ammo, position and the rules of the chosen character.
 */
public class PlayerAssistant {

	public static final int SKIN_COUNT = 27;
	public static final float BASE_HP = 1000f;

	/**
	 * A reload takes this many ticks at a reload speed multiplier of 1.
	 */
	public static final int RELOAD_TICKS = 20;

	private Player p;

	public float maxHP = BASE_HP;

	public int ammoInWeapon;
	public int ammoStored;
	public int rocketInWeapon;
	public int rocketsStored;

	/**
	 * Ticks left until the reload in progress ends; no shot is fired before.
	 */
	public int reloadTime;
	public float reloadSpeedMultiplier = 1;

	public String exchangeSearchString = "";

	public int npcKills;
	public int gamesWon;
	public int gamesLost;
	public int totalHeadshots;
	public int totalBullseye;
	public double accuracy;
	public String lastLoginDate;
	public int miningEffort;

	/**
	 * Grenades thrown whose explosion the client has not reported yet.
	 */
	public int grenadesInFlight;

	public PlayerAssistant(Player p) {
		this.p = p;
	}

	/**
	 * Character 3 is the tank with half again the base health.
	 */
	public void SetPlayerHealth() {
		maxHP = p.chosenCharacterIndex == 3 ? BASE_HP * 1.5f : BASE_HP;
		p.hitPoints = Math.min(p.hitPoints, (int) maxHP);
	}

	public String getSkin(int index) {
		return "Character_" + index;
	}

	public String randomSkin() {
		return getSkin(Misc.random(SKIN_COUNT));
	}

	/**
	 * Moves the player and tells its client where it now stands.
	 */
	public void teleport(int x, int z) {
		p.x = x;
		p.z = z;
		sendPosition();
	}

	/**
	 * Tells the client where the player now stands.
	 */
	private void sendPosition() {
		p.getPP().sendPlayerUpdate(-1, p.x, p.y, p.z, p.rotationY, p.lookAngle, p.hitPoints, p.name, 0, 0, 0, p.flags,
				"", p.voiceChatID);
	}

	public void giveLife(int x, int z) {
		p.hitPoints = (int) maxHP;
		p.canEquipItems = true;
		teleport(x, z);
	}

	public Vector2<Integer> findRespawnLocation() {
		return new Vector2<>(488 + Misc.random(20), 744 + Misc.random(20));
	}

	/**
	 * A hit that takes the player to 0 is a death: in the lobby it gives life back at once, in a
	 * game the instance hears it and the player spectates until the respawn.
	 */
	public void dealDamage(int damage) {
		if (p.godMode || !p.isAlive() || damage <= 0) {
			return;
		}
		p.hitPoints = Math.max(p.hitPoints - damage, 0);
		if (p.isAlive()) {
			return;
		}
		GameInstance gi = p.getGameInstance();
		if (gi == null) {
			giveLife(93, 317);
			return;
		}
		p.canEquipItems = false;
		PlayerManager.getInstance().broadcastPlayerDeath(p, p.gameInstanceId);
		gi.addPlayerDeath();
		EventManager.getInstance().addEvent(p, new SpectateEvent(p), 1);
	}

	/**
	 * The angle is in degrees, as MathUtil.turnToFace gives it.
	 */
	public void KnockPlayerBack(int[] animation, float angle, float distance) {
		double radians = Math.toRadians(angle);
		p.x += (float) (Math.sin(radians) * distance);
		p.z += (float) (Math.cos(radians) * distance);
		sendPosition();
	}

	/**
	 * Character 4 deals a quarter more damage.
	 */
	public int ApplyDamageMultiplier(int damage) {
		return p.chosenCharacterIndex == 4 ? damage * 5 / 4 : damage;
	}

	/**
	 * A potion heals 300, or 500 for the healers (characters 14 and 24).
	 */
	public int AddHPBasedOnCharacter() {
		return p.chosenCharacterIndex == 14 || p.chosenCharacterIndex == 24 ? 500 : 300;
	}

	/**
	 * Gives the character that many tactician grenades for the game.
	 */
	public void AddGrenadesBasedOnCharacter(int amount, int character) {
		if (p.chosenCharacterIndex == character) {
			for (int i = 0; i < amount; i++) {
				p.getInventory().addItem(32);
			}
		}
	}

	/**
	 * The extra reserve ammo that character starts a game with.
	 */
	public int AddReserveAmmo(int amount, int character) {
		return p.chosenCharacterIndex == character ? amount : 0;
	}

	public boolean canShoot(int weapon) {
		if (reloadTime > 0 || !p.isAlive()) {
			return false;
		}
		return ItemDef.getInstance().isRocketLauncher(weapon) ? rocketInWeapon > 0 : ammoInWeapon > 0;
	}

	/**
	 * Uses one round; an empty weapon starts its reload.
	 */
	public void processShot(int weapon) {
		if (canShoot(weapon)) {
			if (ItemDef.getInstance().isRocketLauncher(weapon)) {
				rocketInWeapon--;
			} else {
				ammoInWeapon--;
			}
		}
		if (reloadTime == 0 && (ItemDef.getInstance().isRocketLauncher(weapon) ? rocketInWeapon : ammoInWeapon) == 0) {
			reload();
		}
		refreshAmmoInterface();
	}

	/**
	 * Fills the weapon from the stored ammo; the weapon fires again once the reload time passes.
	 */
	public void reload() {
		int weapon = p.getEquipment().getPlayerWeapon();
		int capacity = ItemDef.getInstance().getMaxClipCapacity(weapon);
		if (ItemDef.getInstance().isRocketLauncher(weapon)) {
			int rockets = Math.min(capacity - rocketInWeapon, rocketsStored);
			if (rockets <= 0) {
				return;
			}
			rocketInWeapon += rockets;
			rocketsStored -= rockets;
		} else {
			int ammo = Math.min(capacity - ammoInWeapon, ammoStored);
			if (ammo <= 0) {
				return;
			}
			ammoInWeapon += ammo;
			ammoStored -= ammo;
		}
		reloadTime = (int) (RELOAD_TICKS / reloadSpeedMultiplier);
		p.getPP().sendSound("reload");
		refreshAmmoInterface();
	}

	/**
	 * On a weapon change the rounds go back to the store and the new weapon is filled from it.
	 */
	public void resetAmmo() {
		ammoStored += ammoInWeapon;
		rocketsStored += rocketInWeapon;
		ammoInWeapon = 0;
		rocketInWeapon = 0;
		reload();
		reloadTime = 0;
		refreshAmmoInterface();
	}

	public void refreshAmmoInterface() {
		p.getPP().sendFrame("Ammo_Amount", ammoInWeapon + "/" + ammoStored);
		p.getPP().sendFrame("Rocket_Amount", rocketInWeapon + "/" + rocketsStored);
	}

	/**
	 * Runs once a tick after the player's messages have been sent.
	 */
	public void postProcess() {
		if (reloadTime > 0) {
			reloadTime--;
		}
	}

	public void forceAnimation(String animation) {
		p.fpsAnimation = animation;
		p.thirdPersonAnimation = animation;
	}

	/**
	 * Keeps the best overall score of each mode and team size.
	 */
	public void highscoreCheck(int gameMode, int maxPlayers) {
		PlayerGameData d = p.getPGD();
		int score = p.overallScore;
		if (gameMode == GameInstanceManager.GAME_MODE_FARMYARD_INVASION) {
			if (maxPlayers == 1) {
				d.farmyardInvasionSoloHighscore = Math.max(d.farmyardInvasionSoloHighscore, score);
			} else if (maxPlayers == 2) {
				d.farmyardInvasionDuoHighscore = Math.max(d.farmyardInvasionDuoHighscore, score);
			} else {
				d.farmyardInvasionQuadsHighscore = Math.max(d.farmyardInvasionQuadsHighscore, score);
			}
		} else if (gameMode == GameInstanceManager.GAME_MODE_SIEGEWORLDS) {
			if (maxPlayers == 1) {
				d.siegeWorldsSoloHighScore = Math.max(d.siegeWorldsSoloHighScore, score);
			} else if (maxPlayers == 2) {
				d.siegeWorldsDuoHighScore = Math.max(d.siegeWorldsDuoHighScore, score);
			} else {
				d.siegeWorldsSquadsHighScore = Math.max(d.siegeWorldsSquadsHighScore, score);
			}
		}
	}

	/**
	 * The statistics screen, with the day's tasks and their progress.
	 */
	public void sendPlayerStats() {
		PlayerGameData d = p.getPGD();
		PlayerDailyTasks tasks = p.getTasks();
		PlayerPackets pp = p.getPP();
		pp.sendInterface("PlayerStatsCanvas", 1);
		pp.sendFrame("Stats_Kills", "" + npcKills);
		pp.sendFrame("Stats_Games", gamesWon + " won, " + gamesLost + " lost");
		pp.sendFrame("Stats_Accuracy", String.format("%.1f%%", accuracy * 100));
		pp.sendFrame("Stats_Headshots", "" + totalHeadshots);
		pp.sendFrame("Stats_Bullseye", "" + totalBullseye);
		pp.sendFrame("Stats_Damage", "" + d.getTotalDamage());
		pp.sendFrame("Stats_Divi_Earned", String.format("%.2f", d.getTotalDiviEarned() / 100f));
		pp.sendFrame("Stats_Minutes_Played", "" + p.minutesPlayed);
		pp.sendFrame("Stats_Rocks_Mined", "" + d.rocksMined);
		pp.sendFrame("Stats_Highscore_Solo", "" + d.siegeWorldsSoloHighScore);
		pp.sendFrame("Stats_Easy_Task", DailyTasksData.EASY_TASK_DESCRIPTION[tasks.easyTaskId] + ": "
				+ (int) Math.min(tasks.easyTaskProgress, 100) + "%");
		pp.sendFrame("Stats_Hard_Task", DailyTasksData.HARD_TASK_DESCRIPTION[tasks.hardTaskId] + ": "
				+ (int) Math.min(tasks.hardTaskProgress, 100) + "%");
	}
}
