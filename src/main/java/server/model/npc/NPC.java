/*
 * Base enemy type. It holds spawn data, health, state-machine fields, appearance and a walking
 * queue. `create` is the factory: it picks a subclass by type id, then fills position, a unique
 * id, weapon, scale, tint and the divi drop amount. Subclasses drive behaviour through `update`
 * and `setState`. `applyDamage` handles hits, and on a kill it awards score, may drop divi
 * effects, records stats, hands off to `NPCAssistant.applyDead` and switches to the dying state.
 */
package server.model.npc;

import java.util.LinkedList;
import java.util.Queue;

import server.model.GameEntity;
import server.model.GameObject;
import server.model.content.gamemode.GameInstanceManager;
import server.model.global.GlobalStats;
import server.model.items.ItemDef;
import server.model.items.TokenType;
import server.model.npc.impl.DemonBoss;
import server.model.npc.impl.Golem;
import server.model.npc.impl.GreenTroll;
import server.model.npc.impl.GreenTrollGrunt;
import server.model.npc.impl.MushroomGrunt;
import server.model.npc.impl.Mutant;
import server.model.npc.impl.PigMan;
import server.model.npc.impl.RedDemon;
import server.model.npc.impl.RedTroll;
import server.model.npc.impl.SlayerKnight;
import server.model.npc.impl.SteamMech;
import server.model.npc.impl.Troll;
import server.model.npc.impl.Zombie;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.model.world.World;
import server.util.MathUtil;
import server.util.Misc;
import server.util.Vector2;

public class NPC extends GameEntity implements GameObject {

    public float fMoveSpeed = 1.0f;

    /**
     * Indexed by the type constants below. Index 12 has a name but no constant, and `ZOMBIE` is
     * 13.
     */
    public static final String[] ENEMY_NAMES = new String[]{
    "Red_Demon","Demon_Boss","Troll","Gladiator","Orc_Warrior","Dwarf",
    "Mushroom_Grunt","Green_Troll","Rock_Golem","Steam_Mech","Mutant","Pig_Man",
    "Gold_Red_Demon", "Zombie"};

    public static final int MAX_WEAPON_TYPES = 15;
    public static final int MAX_ENEMY_TYPES = ENEMY_NAMES.length;
    public static final int RED_DEMON = 0;
    public static final int DEMON_BOSS = 1;
    public static final int TROLL = 2;
    public static final int SLAYER_KNIGHT = 3;
    public static final int RED_TROLL = 4;
    public static final int GREEN_TROLL_GRUNT = 5;
    public static final int MUSHROOM_GRUNT = 6;
    public static final int GREEN_TROLL = 7;
    public static final int GOLEM = 8;
    public static final int STEAM_MECH = 9;
    public static final int MUTANT = 10;
    public static final int PIG_MAN = 11;
    public static final int ZOMBIE = 13;

    public static final int STATE_FIND_TARGET = 0;
    public static final int STATE_WALK_TO_TARGET = 1;
    public static final int STATE_DYING = 3;
    public static final int STATE_DEAD = 4;
    public static final int STATE_WALK_TO_GATE = 5;
    public static final int STATE_DESTROY_GATE = 6;
    public static final int STATE_ATTACK_PLAYER = 7;
    public static final int STATE_DEFEND = 8;
    public static final int STATE_JUMP_ATTACK = 11;
    public static final int STATE_SPORES_ATTACK = 12;
    
    public int npcType;
    public int flags = 0;

    protected int tickCount;
    protected int lastState;
    protected int state;
    public int hitPoints;
    public int maxHitPoints;
    public int weaponId = -1;
    public float scale = 1.0f;

    //Variables used for special affects on enemies
    public float h;
    public float s;
    public float v;

    ////////////////////////////////////////////////////////////////////

    //World co-ordinates of spawn

    protected float spawnX;
    protected float spawnZ;

    ////////////////////////////////////////////////////////////////////

    //Target position 
    protected int targetX;
    protected int targetY;

    //Next position as sent from walking queue
    public int simpleWalkX = -1;
    public int simpleWalkY = -1;

    //Offsets on npc position, for pathfinding
    protected int pathfindingOffsetX;
    protected int pathfindingOffsetY;

    //Targeted player index in the players array
    protected int targetPlayerIndex;

    public int killerId = -1;

    /**
     * Number of divi drop effects sent to the killer, set per type by
     * `SetFractionalDiviDropAmount`; it stays 0 for types that method does not list.
     */
    private int amountOfFractionalDiviToDropOnDeath = 0;

    private NPCAssistant npcAssistant = new NPCAssistant(this);

    ///////////////////////////////////////////////////////////////////////////

    protected int movementSpeed;

    public String animation;

    public int id;

    protected long lastShotTime;
    
    //Updates on client
    public boolean updateRequired = true;

    /**
     * Shared across all instances; each `create` call takes the current value as the NPC's `id`
     * and then increments it.
     */
    private static int instanceCounter = 0;

    //Methods for creating different enemy types
    public static NPC create(float x, float y, float z, int npcType, float scaleMultiplier) {
        NPC npc = null;

        switch (npcType) {
            case RED_DEMON:
                npc = new RedDemon();
                break;
            case DEMON_BOSS:
                npc = new DemonBoss();
                break;
            case TROLL:
                npc = new Troll();
                break;
            case SLAYER_KNIGHT:
                npc = new SlayerKnight();
                break;
            case RED_TROLL:
                npc = new RedTroll();
                break;
            case GREEN_TROLL_GRUNT:
                npc = new GreenTrollGrunt();
                break;
            case MUSHROOM_GRUNT:
                npc = new MushroomGrunt();
                break;
            case GREEN_TROLL:
                npc = new GreenTroll();
                break;
            case GOLEM:
                npc = new Golem();
                break;
            case STEAM_MECH:
                npc = new SteamMech();
                break;
            case MUTANT:
                npc = new Mutant();
                break;
            case PIG_MAN:
                npc = new PigMan();
                break;
            case ZOMBIE:
                npc = new Zombie();
                break;
        }

        if (npc == null) {
            npc = new RedDemon();
        }

        //Set values
        npc.x = x;
        npc.y = y;
        npc.z = z;
        // Only x and z are kept as the spawn point; height is not recorded.
        npc.spawnX = x;
        npc.spawnZ = z;
        npc.npcType = npcType;
        npc.id = instanceCounter++;
        npc.tickCount = 0;
        npc.targetPlayerIndex = -1;

        if (npc.hasWeapon(npc.npcType)) {
            // Only `SLAYER_KNIGHT` and `PIG_MAN` pass `hasWeapon`; every other type keeps
            // `weaponId` -1.
            npc.weaponId = Misc.random(MAX_WEAPON_TYPES);
        }

        // For example, a `DEMON_BOSS` created with multiplier 1.5 gets scale 2.0 × 1.5 = 3.0.
        npc.scale = npc.DefaultNPCScale(npc.npcType) * scaleMultiplier;

        // Hue is fixed for every NPC; only saturation and brightness vary, giving each spawn a
        // slightly different tint.
        npc.h = 0.33f;
        npc.s = Misc.randomRange(0.0f, 0.18f); //random saturation
        npc.v = Misc.randomRange(0.80f, 1.0f); //random brightness, limited to the upper range

        // Must run after `npcType` is set above, because the amount is chosen by switching on it.
        npc.SetFractionalDiviDropAmount();
        return npc;
    }
    
    protected void SetFractionalDiviDropAmount() {
        switch (npcType) {
            case RED_DEMON:
            case RED_TROLL:
            case MUSHROOM_GRUNT:
            case GREEN_TROLL:
            case MUTANT:
                amountOfFractionalDiviToDropOnDeath = 16;
                break;
            case DEMON_BOSS:
            case SLAYER_KNIGHT:
                amountOfFractionalDiviToDropOnDeath = 32;
                break;
            case GREEN_TROLL_GRUNT:
            case PIG_MAN:
                amountOfFractionalDiviToDropOnDeath = 16;
                break;
            case GOLEM:
                amountOfFractionalDiviToDropOnDeath = 32;
                break;
            case STEAM_MECH:
            case ZOMBIE:
                amountOfFractionalDiviToDropOnDeath = 32;
                break;
        }
    }
    
    public int getMovementSpeed() {
        return movementSpeed;
    }

    @Override
    public void init() {
        //Set the initial state
        lastState = STATE_FIND_TARGET;
        state = STATE_FIND_TARGET;
        animation = "";
    }

    @Override
    public void update() {
        //Rotate to facing target if not dead
        if(state != STATE_DYING) {
            // `targetY` is passed as the z coordinate, since targets are stored on the x/z ground
            // plane.
            rotationY = (float)MathUtil.turnToFace(x, z, targetX, targetY);
        }    
        tickCount++;
    }

    @Override
    public void destruct() {
        
    }

    public void onHit(Player attacker) {

    }

    public boolean applyDamage(Player p, int damage) {

        // Hits from a player in a different game instance are ignored and count as not killing.
        if (p.gameInstanceId != gameInstanceId) {
            return false;
        }

        if (damage < 0) {
            return false;
        }
        
        //Already dead
        if (state == STATE_DYING || state == STATE_DEAD) {
            return false;
        }

        //Bonus damage on the first hit for certain characters
        if(hitPoints == maxHitPoints && (p.chosenCharacterIndex == 22 || p.chosenCharacterIndex == 17)) {
            int modifier = damage > 100 ? 100 : damage;
            damage += modifier;
        }

        // `hitPoints` can go negative here; it is clamped to 0 only on the kill branch.
        hitPoints -= damage;
        
        //Dead -
        if (hitPoints <= 0) {
            hitPoints = 0;
            killerId = p.uuid;
            // The kill score is a quarter of max health, capped at 150. For example, 400 max
            // health gives 100, and 1000 gives 150.
            int points = maxHitPoints/4;
            p.score += points < 150 ? points : 150;
            p.overallScore += points < 150 ? points : 150;

            // Divi drop effects are sent only when `Misc.random(3)` returns 0, so not every kill
            // produces them.
            if (Misc.random(3) == 0)
            {
                DropFractionalCryptoOnKill(TokenType.DIVI, amountOfFractionalDiviToDropOnDeath, killerId);
            }

            if (!ItemDef.getInstance().isRocketLauncher(p.getEquipment().getPlayerWeapon())) {
                p.getPP().sendSound("killing_shot2");
            }

            //Effects for certain characters
            if(p.chosenCharacterIndex == 2) {
                p.hitPoints += 10;
                if(p.hitPoints >= p.getPA().maxHP) {
                    p.hitPoints = (int)p.getPA().maxHP;
                }
            }

            getAssistant().applyDead(p);

            //Record kills
            p.getPA().npcKills++;
            p.getPGD().recordEnemyKills(npcType);
            GlobalStats.monstersKilled++;
            p.getPGD().recordKillsPerWeapon(p.getEquipment().getPlayerWeapon());

            // Moving to `STATE_DYING` here makes later hits return false at the dead check, so
            // each NPC reports its kill only once.
            setState(STATE_DYING);
            setAnimation("Death");
            return true;
        } else { //Not dead

            // Non-lethal hits go to the `onHit` hook, which is empty here for subclasses to
            // override, and return false.
            onHit(p);
            
            return false;
        }
    }

    /**
     * Saves the outgoing state in `lastState`, so subclasses can see which state they came from.
     */
    protected void setState(int state) {
        lastState = this.state;
        this.state = state;
    }

    /**
     * Sends one graphic per unit of `amount` at a random offset from the NPC, just above the
     * terrain height, and counts each one on the killer's per-instance divi total.
     */
    protected void DropFractionalCryptoOnKill(int type, int amount, int killerPlayerID) {
        Player killerPlayer = PlayerManager.getInstance().getPlayerWithId(killerPlayerID);
        float yHeight = World.getInstance().getHeight((int) x, (int) z);
        for (int i = 0; i < amount; i++) {
            float spawnX = x + Misc.random(2);
            float spawnZ = z + Misc.random(2);
            int randomCrypto = 0;
            if (randomCrypto == 0) {
                killerPlayer.getPP().sendGfx("Fractional_DiviDrop", spawnX, yHeight + 2, spawnZ, -1);
                killerPlayer.fractionalDiviDroppedThisInstance++;
            } else {
                killerPlayer.getPP().sendGfx("Fractional_CoreDrop", spawnX, yHeight + 2, spawnZ, -1);
                killerPlayer.fractionalCoreCollectedThisInstance++;
            }
        }
    }

    protected float getNPCWorldHeight(float offset) {
        return World.getInstance().getHeight((int) x, (int) z) + offset;
    }

    protected float getPlayerCameraHeight(Player p) {
        return p.y + 1.25f;
    }

    protected float heightDifference(Player p) {
        // Measures terrain height under the NPC, not the NPC's own `y`; the result is the absolute
        // gap to the player's `y`.
        float npcHeight = World.getInstance().getHeight((int) x, (int) z);
        float playerHeight = p.y;
        return Math.max(npcHeight, playerHeight) - Math.min(npcHeight, playerHeight);
    }

    public int getState() {
        return state;
    }
    
    public void setAnimation(String anim) {
        this.animation = anim;
        // Broadcasts through the `npcManager` of the NPC's game instance, so `gameInstanceId` must
        // name an existing instance.
        GameInstanceManager.getInstance(gameInstanceId).npcManager.broadcastAnimation(id, animation);
    }

    public NPCAssistant getAssistant() {
        return npcAssistant;
    }

    public void resetWalkingQueue() {
        walkingQueue.clear();
    }

    public void addToWalkingQueue(int x, int y) {
        walkingQueue.add(new Vector2<>(x,y));
    }

    public void printRoute() {
        for(Vector2 v : walkingQueue) {
            System.out.print(v + ",");
        }
        System.out.print("\n");
    }

    /**
     * Holds the integer grid steps of the current route in order, filled by `addToWalkingQueue`
     * and emptied by `resetWalkingQueue`.
     */
    Queue<Vector2<Integer>> walkingQueue = new LinkedList<>();

    public boolean hasWeapon(int npcType) {
        switch (npcType) {
            case SLAYER_KNIGHT:
            case PIG_MAN:
                return true;
        }
        return false;
    }

    public float DefaultNPCScale(int npcType) {
        switch (npcType) {
            case RED_DEMON:
                return 1.5f;
            case DEMON_BOSS:
                return 2.0f;
            case SLAYER_KNIGHT:
            case STEAM_MECH:
                return 1.95f;
            case MUTANT:
                return 1.55f;
            case PIG_MAN:
                return 1.35f;
        }
        // Types not listed, including `TROLL`, `GOLEM` and `ZOMBIE`, use the base scale 1.0 before
        // the multiplier in `create`.
        return 1.0f;
    }
}
