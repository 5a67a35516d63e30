// Stand-in for NeoForge's ModList: the mods the loader (the host) loaded.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
    public List<ModContainer> getMods() { return new ArrayList<>(mods.values()); }

    /** Called by the loader (the host) for each mod it loads. */
    public void add(ModContainer container) { mods.put(container.getModId(), container); }
}
