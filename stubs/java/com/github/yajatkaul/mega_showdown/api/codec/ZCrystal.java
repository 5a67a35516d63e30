// Stand-in for Mega Showdown's ZCrystal: a Z-Crystal item and the Showdown item id it stands for in battle.
package com.github.yajatkaul.mega_showdown.api.codec;

public record ZCrystal(String showdown_item_id) {
}
