package com.obnerel.intranet.device;

import com.obnerel.intranet.network.OpenDevicePayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A handheld device, a phone or a tablet. Using it from either hand opens its OS; the OS stays
 * usable while the device is in a hand (see Device.hand).
 */
public class DeviceItem extends Item {

    private final Device.Kind kind;

    public DeviceItem(Device.Kind kind, Item.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Device.Kind kind() {
        return kind;
    }

    /** The server tells the player's client to open the OS of this kind. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, new OpenDevicePayload(kind));
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
