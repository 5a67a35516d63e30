// Stand-in for NeoForge's DeferredRegister: entries registered when the registry's RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    protected final String namespace;

    protected DeferredRegister(String namespace) { this.namespace = namespace; }

    public static Items createItems(String modId) { return new Items(modId); }

    public static class Items extends DeferredRegister<Item> {
        private final Map<DeferredItem<Item>, Supplier<? extends Item>> entries = new LinkedHashMap<>();
        private boolean registered;

        protected Items(String namespace) { super(namespace); }

        @SuppressWarnings("unchecked")
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
            DeferredItem<I> item = new DeferredItem<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
            entries.put((DeferredItem<Item>) item, factory);
            return item;
        }

        /**
         * NeoForge throws when this register is added to a second bus; this stub does not, so each
         * call adds another listener that registers every entry again.
         */
        public void register(IEventBus bus) {
            bus.addListener(RegisterEvent.class, event -> {
                if (event.getRegistry() != BuiltInRegistries.ITEM) return;
                registered = true;
                entries.forEach((holder, factory) -> holder.bind(BuiltInRegistries.ITEM.register(holder.getId(), factory.get())));
            });
        }
    }
}
