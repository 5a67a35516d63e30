// Stand-in for Mojang Brigadier's Message: text shown with a suggestion or error.
package com.mojang.brigadier;

public interface Message {
}
