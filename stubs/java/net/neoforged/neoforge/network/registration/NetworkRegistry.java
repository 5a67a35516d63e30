// Stand-in for NeoForge's NetworkRegistry: the payload types this side registered, with their codecs. Payloads
// are encoded to bytes with their codec to cross a connection and decoded with the receiver's own codec.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public enum Direction { TO_SERVER, TO_CLIENT }

    /**
     * The version is stored but never compared, while NeoForge checks payload versions against the
     * other side's when the connection is negotiated.
     */
    private record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler,
            Direction direction, String version) { }

    private static final Map<ResourceLocation, Registration> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {}

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, Direction direction, String version) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration(codec, handler, direction, version)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is registered twice");
        }
    }

    /** The channel ids this side registered; a connection knows the other side's set. */
    public static Set<ResourceLocation> channels() { return Set.copyOf(PAYLOADS.keySet()); }

    public static boolean hasChannel(ClientPacketListener connection, ResourceLocation id) {
        return PAYLOADS.containsKey(id) && connection.hasRemoteChannel(id);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static byte[] encode(CustomPacketPayload payload, Direction direction) {
        Registration registration = PAYLOADS.get(payload.type().id());
        if (registration == null || registration.direction != direction) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent " + direction);
        }
        ByteBuf bytes = Unpooled.buffer();
        ((StreamCodec) registration.codec).encode(new RegistryFriendlyByteBuf(bytes, RegistryAccess.EMPTY), payload);
        byte[] data = new byte[bytes.readableBytes()];
        bytes.readBytes(data);
        return data;
    }

    /** Decodes a received payload with this side's codec and runs its handler. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handle(ResourceLocation id, byte[] data, IPayloadContext context) {
        Registration registration = PAYLOADS.get(id);
        if (registration == null) throw new DecoderException("Unknown payload " + id);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), RegistryAccess.EMPTY);
        CustomPacketPayload payload = (CustomPacketPayload) registration.codec.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new DecoderException("Payload " + id + " was larger than I expected, found " + buffer.readableBytes()
                    + " bytes extra whilst reading");
        }
        ((IPayloadHandler) registration.handler).handle(payload, context);
    }
}
