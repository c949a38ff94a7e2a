package server.model.content.minigames;

import server.event.Event;
import server.event.EventContainer;
import server.event.EventManager;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.util.Misc;

/**
 * Prize chest mechanics
 */
public class PrizeChest {

    //All the valid, basic prizes
    public static final int[] BASIC_ITEM_PRIZE_IDS = new int[] {
        0,
        1,
        2,
        3,
        4,
        5,
        6,
        8,
        12,
        14,
        15,
        17,
        18,
        19,
        20,
        21,
        22,
        23,
        149,
        150,
    };
    //Table of rare items
    public static final int[] RARE_TABLE = new int[] {
        142,
        27,
        81
    };
    
    /**
     * Odds divisor for the final reward: a rare item is given only when
     * Misc.random(RARE_TABLE_CHANCE) returns 0.
     */
    public static int RARE_TABLE_CHANCE = 100;
    /**
     * Global, not per player. While true, nobody can open a chest. Only the delayed event's stop()
     * clears it.
     */
    public static boolean CHEST_ACTIVE = false;
    
    /**
     * Generates an array of 40 items using the predefined item tables.
     * The last slot holds the item given to the player.
     * @return the prize list
     */
    public static int[] generatePrizeList() {
        // Slot 39 holds the reward and slot 38 sits beside it. Both are filled first, then the
        // loop fills slots 0 to 37.
        int[] prizeList = new int[40];
        
        //The item that will be given to the player
        int finalReward = 0;
        if(Misc.random(RARE_TABLE_CHANCE) == 0) {
            finalReward = RARE_TABLE[Misc.random(RARE_TABLE.length)];
        } else {
            finalReward = BASIC_ITEM_PRIZE_IDS[Misc.random(BASIC_ITEM_PRIZE_IDS.length)];
        }
        prizeList[39] = finalReward;
        
        //Second pass for the item shown next to the reward
        int item38 = 0;
        // Slot 38 uses a far smaller rare divisor than the reward roll above it, so rare items
        // show up beside the reward much more often.
        if(Misc.random(1) == 0) {
            item38 = RARE_TABLE[Misc.random(RARE_TABLE.length)];
        } else {
            item38 = BASIC_ITEM_PRIZE_IDS[Misc.random(BASIC_ITEM_PRIZE_IDS.length)];
        }
        prizeList[38] = item38;

        //Remaining slots
        for(int i = 0; i < 38; i++) {
            // Filler slots draw from the rare table when Misc.random(5) returns 0.
            if(Misc.random(5) == 0) {
                prizeList[i] = RARE_TABLE[Misc.random(RARE_TABLE.length)];
            } else {
                prizeList[i] = BASIC_ITEM_PRIZE_IDS[Misc.random(BASIC_ITEM_PRIZE_IDS.length)];
            }
        }
        
        return prizeList;
    }
    
    /** Given a player, open the chest and give them the prize */
    public static void openChestForPlayer(final Player p) {
        // Checked before the key is taken, so a busy chest never uses up a key.
        if(CHEST_ACTIVE) {
            p.getPP().sendMessage("The chest is already being opened, try again later.");
            return;
        }
        // Checked before the key is removed, so a player with a full inventory keeps their key.
        if(!p.getInventory().hasSpace(1)) {
            p.getPP().sendMessage("You need at least 1 free inventory space to open the chest.");
            return;
        }
        //Item 152 is the chest key
        if(p.getInventory().removeItemId(152)) {
            // Set before the event is queued. It stays set through the 180 delay until stop()
            // runs.
            CHEST_ACTIVE = true;
            int[] prizeList = generatePrizeList();
            // The reward is read from slot 39, so the item granted matches the list sent to the
            // client.
            final int prize = prizeList[39];
            p.getPP().openPrizeChest(prizeList);
            PlayerManager.getInstance().broadcastChatMessageInstanced(p.name + " has opened a prize chest!", -1);

            //Give the player the item with a small delay
            EventManager.getInstance().addEvent(p,new Event() {
                @Override
                public void process(EventContainer container) {
                    p.getInventory().addItem(prize);
                    container.stop();
                }

                @Override
                public void stop(EventContainer container) {
                    CHEST_ACTIVE = false;
                }    
            },180);
        } else {
            p.getPP().sendMessage("You need a key to open this chest.");
        }
    }
    
}
