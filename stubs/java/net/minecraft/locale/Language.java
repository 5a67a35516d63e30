// Stand-in for Minecraft's Language: the en_us translations of every assets/<namespace>/lang/en_us.json
// on the class path of the loader that runs this copy.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import standin.host.Resources;

public final class Language {
    /**
     * %d is filled here too; the game's translation strings take only %s, %n$s and %%.
     */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static volatile Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load();
                current = instance;
            }
        }
        return current;
    }

    private static Language load() {
        Map<String, String> entries = new HashMap<>();
        for (var resource : Resources.list(Language.class.getClassLoader(), "assets", path -> path.endsWith("/lang/en_us.json")).entrySet()) {
            try (var reader = new InputStreamReader(resource.getValue().openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot read " + resource.getKey(), failure);
            }
        }
        return new Language(entries);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    /** Fills %s, %d and %n$s with the arguments; components give their text. */
    public static String format(String pattern, Object[] args) {
        Matcher matcher = FORMAT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if ("%".equals(matcher.group(2))) {
                replacement = "%";
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                // A missing argument gives an empty string in this stub; the game's translatable
                // text fails to format and shows its key instead.
                Object arg = index >= 0 && index < args.length ? args[index] : "";
                replacement = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
