package server.networking.packet.impl;

import server.model.items.ItemDef;
import server.model.npc.NPC;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;
import server.util.MathUtil;

public class MeleePacket implements PacketHandler {
    @Override
    public void processPacket(Player player, Packet packet) {
        int meleeType = packet.getInt();
        int entityHitId = packet.getInt();


        if(entityHitId != -1 && player.getGameInstance() != null) {
            // The client knows an NPC by its id, as in ShootPacket, not by its slot.
            NPC n = null;
            for(NPC npc : player.getGameInstance().npcManager.npcs) {
                if(npc != null && npc.id == entityHitId)
                    n = npc;
            }

            if(n == null) {
                return;
            }

            //Get damage of equipped weapon
            int weaponId = player.getEquipment().getPlayerWeapon();

            // A swing reaches as far as a pick-up, farther for a larger NPC, whatever is in hand.
            if(MathUtil.distance(player.x, player.z, n.x, n.z) > 3 * n.scale) {
                return;
            }
            int damageAmount = ItemDef.getInstance().getMaxDamage(weaponId);


            int damageToDeal = player.getPA().ApplyDamageMultiplier(damageAmount);



            int calculatedDamage = CalculateDamageToKill(n, damageToDeal) + 5;

            n.applyDamage(player, calculatedDamage);
            player.score += damageAmount;

            PlayerManager.getInstance().broadcastGfxInstanced("bloodsplat", n.x, n.y, n.z, -1, player.uuid,
                    player.gameInstanceId);
            player.getPP().sendMessage("Damage given: " + calculatedDamage + " npc hp: " + n.hitPoints);
        }




    }

    private int CalculateDamageToKill(NPC n, int damage) {
        return Math.min(n.hitPoints,damage);
    }
}
