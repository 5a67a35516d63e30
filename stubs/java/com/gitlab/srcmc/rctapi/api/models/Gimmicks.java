// Stand-in for the RCT API's Gimmicks: the battle gimmicks one trainer Pokemon may use (tera type, Dynamax, G-Max).
package com.gitlab.srcmc.rctapi.api.models;

public record Gimmicks(String tera, boolean dynamax, boolean gmax) {
}
