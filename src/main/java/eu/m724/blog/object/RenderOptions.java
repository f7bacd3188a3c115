/*
 * Reads rendering options from a YAML file into an immutable record and fills any absent key with
 * a default.
 */
package eu.m724.blog.object;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

public record RenderOptions(
		List<String> compress,
		boolean remapTemplateStatic,
		boolean remapAssets
) {

	/**
	 * The top-level YAML document is treated as a mapping, and every cast is unchecked, so a key
	 * holding the wrong kind of value throws a ClassCastException here or later.
	 */
	@SuppressWarnings("unchecked")
	public static RenderOptions fromConfig(Path path) throws IOException {
		Load load = new Load(LoadSettings.builder().build());

		Map<String, Object> yaml;
		try (InputStream input = Files.newInputStream(path)) {
			yaml = (Map<String, Object>) load.loadFromInputStream(input);
		}

		// Missing keys default to no compression, remapped template static files and no asset
		// remapping; a file containing only "remapAssets: true" gives an empty list, true and
		// true.
		List<String> compress = (List<String>) yaml.getOrDefault("compress", new ArrayList<>());
		boolean remapTemplateStatic = (Boolean) yaml.getOrDefault("remapTemplateStatic", true);
		boolean remapAssets = (Boolean) yaml.getOrDefault("remapAssets", false);

		return new RenderOptions(compress, remapTemplateStatic, remapAssets);
	}
}
