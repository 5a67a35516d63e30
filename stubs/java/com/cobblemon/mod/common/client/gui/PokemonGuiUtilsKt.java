// Stand-in for Cobblemon's PokemonGuiUtils.kt: draws a Pokémon's model in a GUI. With no renderer, the model is a
// "[pokemon <species> <aspects...>]" mark recorded into the client's buffers at the pose stack's origin.
package com.cobblemon.mod.common.client.gui;

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PokemonGuiUtilsKt {
    private PokemonGuiUtilsKt() {}

    public static void drawProfilePokemon(RenderablePokemon renderablePokemon, PoseStack matrixStack,
            Quaternionf rotation, PoseType poseType, FloatingState state, float partialTicks, float scale,
            boolean applyProfileTransform, boolean applyBaseScale, float r, float g, float b, float a,
            float headYaw, float headPitch) {
        Vector3f origin = matrixStack.last().pose().transformPosition(new Vector3f());
        Vector3f unit = matrixStack.last().pose().transformDirection(new Vector3f(scale, scale, 0));
        Minecraft.getInstance().renderBuffers().bufferSource().draw(new MultiBufferSource.Drawn("model",
                "[pokemon " + String.join(" ", mark(renderablePokemon)) + "]", Math.round(origin.x), Math.round(origin.y),
                Math.round(Math.abs(unit.x)), Math.round(Math.abs(unit.y)), 0xFFFFFFFF));
    }

    /** The species name, then the aspects (e.g. shiny) in order. */
    private static List<String> mark(RenderablePokemon pokemon) {
        List<String> words = new ArrayList<>();
        words.add(pokemon.getSpecies().getName());
        pokemon.getAspects().stream().sorted().forEach(words::add);
        return words;
    }
}
