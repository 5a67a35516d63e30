// Part of the stand-in host: reads the host's small JSON data files from the class path (stubs/resources).
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HostData {
    private HostData() {}

    public static JsonObject read(ClassLoader loader, String resource) {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("Missing host data file " + resource);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public static List<String> list(ClassLoader loader, String resource, String key) {
        List<String> values = new ArrayList<>();
        for (JsonElement element : read(loader, resource).getAsJsonArray(key)) values.add(element.getAsString());
        return values;
    }
}
