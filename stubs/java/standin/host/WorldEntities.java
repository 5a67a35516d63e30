// Part of the stand-in host: the game's entity saving. On stop the trainers and armour stands of the overworld
// are written to the world folder with their ids, positions, rotations, flags and tags; on start they are
// loaded back into the level (which posts EntityJoinLevelEvent for each, as chunk loading does).
package standin.host;

import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;

final class WorldEntities {
    private WorldEntities() {}

    private static Path file(MinecraftServer server) { return server.getWorldFolder().resolve("entities.json"); }

    static void save(MinecraftServer server) {
        JsonArray entities = new JsonArray();
        // Only the overworld's trainers and armour stands are saved, and only with the fields
        // written below. The game saves every entity of every dimension with its full data.
        for (Entity entity : server.overworld().getAllEntities()) {
            JsonObject json = new JsonObject();
            if (entity instanceof TrainerMob mob) json.addProperty("trainer", mob.getTrainerId());
            else if (entity instanceof ArmorStand) json.addProperty("type", "armor_stand");
            else continue;
            json.addProperty("uuid", entity.getUUID().toString());
            JsonArray position = new JsonArray();
            position.add(entity.getX());
            position.add(entity.getY());
            position.add(entity.getZ());
            json.add("pos", position);
            json.addProperty("yRot", entity.getYRot());
            json.addProperty("xRot", entity.getXRot());
            json.addProperty("glowing", entity.hasGlowingTag());
            json.addProperty("invisible", entity.isInvisible());
            if (entity instanceof Mob mob) json.addProperty("noAi", mob.isNoAi());
            JsonArray tags = new JsonArray();
            entity.getTags().forEach(tags::add);
            json.add("tags", tags);
            entities.add(json);
        }
        try {
            Files.createDirectories(server.getWorldFolder());
            Files.writeString(file(server), new GsonBuilder().setPrettyPrinting().create().toJson(entities), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    static void load(MinecraftServer server) {
        Path file = file(server);
        if (!Files.isRegularFile(file)) return;
        ServerLevel level = server.overworld();
        try {
            for (JsonElement element : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                Entity entity;
                if (json.has("trainer")) {
                    String trainerId = json.get("trainer").getAsString();
                    var manager = RCTMod.getInstance().getTrainerManager();
                    manager.registerTrainer(manager.getData(trainerId));
                    TrainerMob mob = new TrainerMob(TrainerMob.TYPE, level);
                    mob.setTrainerId(trainerId);
                    mob.setNoAi(json.get("noAi").getAsBoolean());
                    entity = mob;
                } else {
                    entity = new ArmorStand(EntityType.ARMOR_STAND, level);
                }
                entity.setUUID(UUID.fromString(json.get("uuid").getAsString()));
                JsonArray position = json.getAsJsonArray("pos");
                entity.setPos(position.get(0).getAsDouble(), position.get(1).getAsDouble(), position.get(2).getAsDouble());
                entity.setYRot(json.get("yRot").getAsFloat());
                entity.setXRot(json.get("xRot").getAsFloat());
                entity.setGlowingTag(json.get("glowing").getAsBoolean());
                entity.setInvisible(json.get("invisible").getAsBoolean());
                json.getAsJsonArray("tags").forEach(tag -> entity.addTag(tag.getAsString()));
                level.addFreshEntity(entity);
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
