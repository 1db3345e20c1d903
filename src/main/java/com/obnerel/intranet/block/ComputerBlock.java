/*
 * A plain block whose only behaviour is opening the desktop when a player uses it with an empty
 * hand.
 */
package com.obnerel.intranet.block;

import com.obnerel.intranet.network.OpenComputerPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The computer block. Using it opens the desktop; the desktop stays usable while the player keeps
 * within reach of the block (see Device.position). No block entity, no block state of its own.
 */
public class ComputerBlock extends Block {

    public ComputerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The server tells the player's client to open the desktop for this block. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only the server sends, so the client gets one OpenComputerPayload carrying this block's
        // position; on the client side the use does nothing by itself.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, new OpenComputerPayload(pos));
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server; both end the use handling here.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
