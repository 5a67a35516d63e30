// Stand-in for Mojang Brigadier's SuggestionsBuilder.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> suggestions = new ArrayList<>();

    public SuggestionsBuilder(String remaining) { this.remaining = remaining; }

    public String getRemainingLowerCase() { return remaining.toLowerCase(Locale.ROOT); }
    public SuggestionsBuilder suggest(String text) { if (!text.equals(remaining)) suggestions.add(text); return this; }
    /**
     * The tooltip is dropped; Brigadier keeps it with the suggestion.
     */
    public SuggestionsBuilder suggest(String text, com.mojang.brigadier.Message tooltip) { return suggest(text); }
    public Suggestions build() { return new Suggestions(List.copyOf(suggestions)); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
