// Stand-in for Mega Showdown's ShowdownItem: the Showdown item id a held item stands for in battle.
package com.github.yajatkaul.mega_showdown.api.codec;

public record ShowdownItem(String showdown_item_id) {
}
