package server.model.npc.impl;

import server.model.players.Player;
import server.model.players.PlayerManager;
import server.util.MathUtil;

/**
 * A ranged attacker: it chases and swipes like the demon boss, and fires a projectile at its
 * target whenever it sees it in range. The client reports the hit with ProjectileHit.
 */
public class SteamMech extends DemonBoss {

	public static final int BASE_HP = 800;
	public static final int PROJECTILE_DAMAGE = 150;
	public static final float FIRE_RANGE = 25f;
	public static final long FIRE_DELAY = 4000;

	private long lastFireTime;

	public SteamMech() {
		hitPoints = BASE_HP;
		maxHitPoints = hitPoints;
	}

	@Override
	public void init() {
		super.init();
		movementSpeed = 2;
	}

	@Override
	public void update() {
		super.update();
		Player p = PlayerManager.getInstance().getPlayerWithId(targetPlayerIndex);
		if (state != STATE_FIND_TARGET || p == null || !p.isAlive() || p.gameInstanceId != gameInstanceId
				|| System.currentTimeMillis() - lastFireTime < FIRE_DELAY) {
			return;
		}
		// Line of sight: few blocked tiles between the two, and the muzzle not far above or
		// below the player's eyes.
		if (MathUtil.distance(x, z, p.x, p.z) < FIRE_RANGE && MathUtil.lineCheck(gameInstanceId, x, z, p.x, p.z)
				&& MathUtil.difference(getNPCWorldHeight(2f), getPlayerCameraHeight(p)) < FIRE_RANGE) {
			lastFireTime = System.currentTimeMillis();
			setAnimation("Fire");
			PlayerManager.getInstance().broadcastNPCProjectileInstanced(id, p.uuid, "mech_rocket", gameInstanceId);
		}
	}
}
