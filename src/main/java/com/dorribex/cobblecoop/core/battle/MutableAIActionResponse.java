/*
 * Wraps a Showdown action response so the underlying response can be swapped after the wrapper is
 * handed out; serialization, validity checks and the Showdown string all go to whichever delegate
 * is current.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;

final class MutableAIActionResponse extends ShowdownActionResponse {
	private ShowdownActionResponse delegate;

	MutableAIActionResponse(ShowdownActionResponse delegate) {
		// requireNonNull runs before the superclass sees the type; that type comes from the first
		// delegate, and setDelegate leaves it unchanged.
		super(Objects.requireNonNull(delegate).getType());
		this.delegate = delegate;
	}

	ShowdownActionResponse delegate() {
		return delegate;
	}

	void setDelegate(ShowdownActionResponse delegate) {
		this.delegate = Objects.requireNonNull(delegate);
	}

	@Override
	public void saveToBuffer(RegistryFriendlyByteBuf buffer) {
		delegate.saveToBuffer(buffer);
	}

	@Override
	public ShowdownActionResponse loadFromBuffer(RegistryFriendlyByteBuf buffer) {
		// Returns the wrapper, not the loaded object, so holders keep the same reference while the
		// delegate becomes the loaded response.
		this.delegate = delegate.loadFromBuffer(buffer);
		return this;
	}

	@Override
	public boolean isValid(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset, boolean sentOut) {
		return delegate.isValid(activeBattlePokemon, moveset, sentOut);
	}

	@Override
	public String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset) {
		return delegate.toShowdownString(activeBattlePokemon, moveset);
	}

	@Override
	public String toString() {
		return delegate.toString();
	}
}
