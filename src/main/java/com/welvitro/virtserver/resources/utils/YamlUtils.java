package com.welvitro.virtserver.resources.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlUtils {
    /**
     * Read back by VirtServerConfigurationParser from beside the main configuration file.
     */
    public static final String OVERRIDE_FILE_NAME = "virt-server-override.yml";

    /**
     * A SnakeYAML instance that writes nested maps and lists in block style, as the configuration
     * files are written.
     */
    public static Yaml createSnakeYaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options);
    }

    /**
     * Merges the values into the flat override file beside the configuration file, so that they
     * survive a restart. Enum values, such as time units, are written as their text.
     */
    public static synchronized void saveOverrides(String configFilePath, Map<String, Object> values) throws IOException {
        Path overrideFile = Path.of(configFilePath).toAbsolutePath().resolveSibling(OVERRIDE_FILE_NAME);
        Yaml yaml = createSnakeYaml();
        Map<String, Object> overrides = new LinkedHashMap<>();
        if (Files.exists(overrideFile)) {
            try (Reader reader = Files.newBufferedReader(overrideFile, StandardCharsets.UTF_8)) {
                Map<String, Object> saved = yaml.load(reader);
                if (saved != null) {
                    overrides.putAll(saved);
                }
            }
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            overrides.put(entry.getKey(), value instanceof Enum ? value.toString() : value);
        }
        try (Writer writer = Files.newBufferedWriter(overrideFile, StandardCharsets.UTF_8)) {
            yaml.dump(overrides, writer);
        }
    }
}
