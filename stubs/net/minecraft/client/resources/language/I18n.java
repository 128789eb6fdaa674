// Stand-in for Minecraft's translations: assets/NS/lang/en_us.json on the classpath, NS being the key's first part.
package net.minecraft.client.resources.language;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public final class I18n {
    private static final Map<String, Map<String, String>> LANGUAGES = new HashMap<>();

    public static String get(String key, Object... args) {
        // Only en_us is read, and only from the namespace the key starts with; Minecraft merges
        // the chosen language's files from every namespace.
        String namespace = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
        String value = LANGUAGES.computeIfAbsent(namespace, I18n::load).get(key);
        if (value == null || args.length == 0) {
            return value == null ? key : value;
        }
        try {
            return String.format(value, args);
        } catch (IllegalFormatException e) {
            return value;
        }
    }

    private static Map<String, String> load(String namespace) {
        try (InputStream in = I18n.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            return in == null ? Map.of() : new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() {}.getType());
        } catch (Exception e) {
            return Map.of();
        }
    }
}
