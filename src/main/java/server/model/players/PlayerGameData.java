/*
 * Accumulates one player's combat numbers as its record methods are called for hits, misses,
 * kills, damage and finished games, and hands them back through getters. Some totals live in
 * fields here and others are written through p.getPA(), so the player's assistant must exist
 * before any method that uses it runs. Per-weapon and per-enemy-type counts sit in arrays indexed
 * by item id and NPC type. Hit flags 100 and 200 mark headshots and bullseyes, and each method
 * that cares checks the flag itself, so a hit reaches several counters only when the caller passes
 * it to several methods.
 */
package server.model.players;

import server.model.items.ItemDef;
import server.model.npc.NPC;

/**
 * The player's lasting statistics, saved by DatabaseManager, and the counts of the game in
 * progress. Won and lost games, headshots, bullseyes and accuracy are held by PlayerAssistant,
 * which DatabaseManager loads them into.
 */
public class PlayerGameData {

	public enum BodyPart {
		BODY, HEAD, BULLSEYE
	}

	private Player p;

	public int farmyardInvasionSoloHighscore;
	public int farmyardInvasionDuoHighscore;
	public int farmyardInvasionQuadsHighscore;
	public int siegeWorldsSoloHighScore;
	public int siegeWorldsDuoHighScore;
	public int siegeWorldsSquadsHighScore;

	public int headshotStreak;
	private int currentHeadshotStreak;
	public int totalDamage;
	public int totalHits;
	public int totalMisses;
	public int totalDiviEarned;
	public int totalDogeEarned;
	public int rocksMined;
	public int fountainDonations;

	/**
	 * Sized from ItemDef.totalItemsLoaded when this object is built, so an item id at or above
	 * that count falls outside; add ignores it and get reads it as 0.
	 */
	public int[] weaponDamages = new int[ItemDef.totalItemsLoaded];
	public int[] weaponKills = new int[ItemDef.totalItemsLoaded];
	public int[] weaponHeadshots = new int[ItemDef.totalItemsLoaded];
	public int[] weaponHits = new int[ItemDef.totalItemsLoaded];
	public int[] weaponMisses = new int[ItemDef.totalItemsLoaded];

	/**
	 * Indexed by NPC type; add guards the range, but getEnemyKills, getEnemyDamage and
	 * getHitsOnTarget index directly, so their npcType must lie from 0 to NPC.MAX_ENEMY_TYPES - 1.
	 */
	public int[] numberOfEnemyTypeKills = new int[NPC.MAX_ENEMY_TYPES];
	public int[] damageDoneToEachEnemyType = new int[NPC.MAX_ENEMY_TYPES];
	public int[] hitsOnTargetToEachEnemyType = new int[NPC.MAX_ENEMY_TYPES];

	/**
	 * One slot per BodyPart, indexed by ordinal (BODY 0, HEAD 1, BULLSEYE 2); getBodyPartHits
	 * takes that ordinal as an int.
	 */
	public int[] bodyPartHits = new int[BodyPart.values().length];

	/**
	 * Counts of the game in progress, reset when a game starts.
	 */
	public int diviReward;
	public int totalKillsPerGame;
	public int totalHeadshotsPerGame;

	public PlayerGameData(Player p) {
		this.p = p;
	}

	/**
	 * Drops the update when index is outside the array, so a negative or unknown id never throws
	 * here.
	 */
	private static void add(int[] counts, int index, int amount) {
		if (index >= 0 && index < counts.length) {
			counts[index] += amount;
		}
	}

	private static int get(int[] counts, int index) {
		return index >= 0 && index < counts.length ? counts[index] : 0;
	}

	public void resetPerGameStats() {
		diviReward = 0;
		totalKillsPerGame = 0;
		totalHeadshotsPerGame = 0;
	}

	public void onGameFinish(boolean victory) {
		if (victory) {
			p.getPA().gamesWon++;
		} else {
			p.getPA().gamesLost++;
		}
	}

	public void recordDiviEarned(int hundredths) {
		totalDiviEarned += hundredths;
	}

	public void recordEnemyKills(int npcType) {
		add(numberOfEnemyTypeKills, npcType, 1);
		totalKillsPerGame++;
	}

	public void recordKillsPerWeapon(int weapon) {
		add(weaponKills, weapon, 1);
	}

	public void recordEnemyDamage(int npcType, int damage) {
		add(damageDoneToEachEnemyType, npcType, damage);
		totalDamage += damage;
	}

	/**
	 * Hit flag 100 is a headshot, 200 a bullseye, any other a body hit.
	 */
	public void recordBodyPartHit(int hitFlag) {
		// Example: flag 200 picks BULLSEYE and raises bodyPartHits[2]; flag 0 or 150 falls to
		// BODY.
		BodyPart part = hitFlag == 100 ? BodyPart.HEAD : hitFlag == 200 ? BodyPart.BULLSEYE : BodyPart.BODY;
		bodyPartHits[part.ordinal()]++;
	}

	public void recordHitsOnTarget(int npcType) {
		add(hitsOnTargetToEachEnemyType, npcType, 1);
	}

	public void recordDamageDonePerWeapon(int weapon, int damage) {
		add(weaponDamages, weapon, damage);
	}

	public void recordHeadshotsPerWeapon(int weapon, int hitFlag) {
		if (hitFlag == 100) {
			add(weaponHeadshots, weapon, 1);
		}
	}

	/**
	 * Follows the hit flag of the player's last hit.
	 */
	public void recordAmountOfHeadshotsInARow() {
		// Reads p.hitFlag rather than a parameter, so it must run after the player's flag is set
		// for this hit. Flags 100, 100, 0, 100 give a running streak of 1, 2, 0, 1 and leave
		// headshotStreak at 2.
		currentHeadshotStreak = p.hitFlag == 100 ? currentHeadshotStreak + 1 : 0;
		headshotStreak = Math.max(headshotStreak, currentHeadshotStreak);
	}

	public void recordHeadshot(int hitFlag) {
		if (hitFlag == 100) {
			p.getPA().totalHeadshots++;
			totalHeadshotsPerGame++;
		}
	}

	public void recordBullseye(int hitFlag) {
		if (hitFlag == 200) {
			p.getPA().totalBullseye++;
		}
	}

	public void recordAllHits() {
		totalHits++;
		updateAccuracy();
	}

	public void recordAllMisses() {
		totalMisses++;
		updateAccuracy();
	}

	private void updateAccuracy() {
		// Runs only right after a hit or miss is counted, so the divisor is at least 1; 3 hits and
		// 1 miss give 0.75.
		p.getPA().accuracy = (double) totalHits / (totalHits + totalMisses);
	}

	public void recordHitsPerWeapon(int weapon) {
		add(weaponHits, weapon, 1);
	}

	public void recordMissesPerWeapon(int weapon) {
		add(weaponMisses, weapon, 1);
	}

	public int getAverageKillsPerGame() {
		// Integer division behind a zero-games guard: 7 kills over 2 games returns 3.
		return getAllGamesPlayed() == 0 ? 0 : p.getPA().npcKills / getAllGamesPlayed();
	}

	public int getAverageDamagePerGame() {
		return getAllGamesPlayed() == 0 ? 0 : totalDamage / getAllGamesPlayed();
	}

	public int getAllGamesPlayed() {
		return getGamesWon() + getGamesLost();
	}

	public int getGamesWon() {
		return p.getPA().gamesWon;
	}

	public int getGamesLost() {
		return p.getPA().gamesLost;
	}

	public int getHighestHeadshotsStreak() {
		return headshotStreak;
	}

	public int getTotalDamage() {
		return totalDamage;
	}

	public int getTotalHeadshots() {
		return p.getPA().totalHeadshots;
	}

	public int getTotalBullseye() {
		return p.getPA().totalBullseye;
	}

	public double getAccuracy() {
		return p.getPA().accuracy;
	}

	public int getAllHits() {
		return totalHits;
	}

	public int getAllMisses() {
		return totalMisses;
	}

	public int getTotalDiviEarned() {
		return totalDiviEarned;
	}

	public int getTotalDogeEarned() {
		return totalDogeEarned;
	}

	public int getDamagePerWeapon(int weapon) {
		return get(weaponDamages, weapon);
	}

	public int getKillsPerWeapon(int weapon) {
		return get(weaponKills, weapon);
	}

	public int getHeadshotsPerWeapon(int weapon) {
		return get(weaponHeadshots, weapon);
	}

	public int getHitsPerWeapon(int weapon) {
		return get(weaponHits, weapon);
	}

	public int getMissesPerWeapon(int weapon) {
		return get(weaponMisses, weapon);
	}

	public int getEnemyKills(int npcType) {
		return numberOfEnemyTypeKills[npcType];
	}

	public int getEnemyDamage(int npcType) {
		return damageDoneToEachEnemyType[npcType];
	}

	public int getHitsOnTarget(int npcType) {
		return hitsOnTargetToEachEnemyType[npcType];
	}

	public int getBodyPartHits(int part) {
		return bodyPartHits[part];
	}
}
