package com.obnerel.intranet.device;

import com.obnerel.intranet.block.ComputerBlock;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The device a player uses the intranet on: a computer block, a phone or a
 * tablet. Computers are anchored at their block, handhelds stand at the
 * origin.
 */
public record Device(Device.Kind kind, BlockPos pos) {

    public enum Kind {
        COMPUTER, PHONE, TABLET;

        /** Phones and tablets are held, computers are blocks. */
        public boolean handheld() {
            return this != COMPUTER;
        }

        /** Unknown ordinals fall back to a computer. */
        static Kind of(int ordinal) {
            Kind[] all = values();
            // A byte from the network may be negative or past the last kind; both decode as
            // COMPUTER instead of throwing.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : COMPUTER;
        }
    }

    /** Maximum distance between player and computer block. */
    public static final double MAX_DISTANCE = 8;

    /**
     * One signed byte per kind, so ordinals above 127 would not round-trip.
     */
    public static final StreamCodec<ByteBuf, Kind> KIND_CODEC = ByteBufCodecs.BYTE
            .map(b -> Kind.of(b), k -> (byte) k.ordinal());
    public static final StreamCodec<ByteBuf, Device> STREAM_CODEC = StreamCodec.composite(
            KIND_CODEC, Device::kind,
            BlockPos.STREAM_CODEC, Device::pos,
            Device::new);

    public static Device computer(BlockPos pos) {
        // Copied to an immutable position so a mutable BlockPos passed in cannot change the record
        // afterwards.
        return new Device(Kind.COMPUTER, pos.immutable());
    }

    /** Phone or tablet, positionless: a handheld travels with its player. */
    public static Device handheld(Kind kind) {
        // The position is ignored for handhelds; position() uses the player's block instead.
        return new Device(kind, BlockPos.ZERO);
    }

    /**
     * The position the device stands at when {@code player} is allowed to
     * use it, null otherwise. A handheld must be in the player's hand and
     * stands at the player, a computer must be a loaded computer block
     * within {@link #MAX_DISTANCE}.
     */
    public @Nullable BlockPos position(Player player) {
        if (!player.isAlive() || player.isSpectator()) {
            return null;
        }
        if (kind.handheld()) {
            // Either hand counts; the hand loop checks them in InteractionHand order.
            return hand(player, kind) != null ? player.blockPosition() : null;
        }
        Level level = player.level();
        // isLoaded is checked first so the block state of an unloaded position is never read.
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof ComputerBlock)) {
            return null;
        }
        // Squared distance to the block centre, compared with 8 * 8 = 64 to avoid a square root.
        return player.distanceToSqr(Vec3.atCenterOf(pos)) <= MAX_DISTANCE * MAX_DISTANCE ? pos : null;
    }

    /** The hand carrying a device of that kind, null when there is none. */
    public static @Nullable InteractionHand hand(Player player, Kind kind) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof DeviceItem item && item.kind() == kind) {
                return hand;
            }
        }
        return null;
    }
}
