// Stand-in for the RCT API's BagItemModel: an item a trainer carries in its bag and how many.
package com.gitlab.srcmc.rctapi.api.models;

public record BagItemModel(String item, int quantity) {
}
