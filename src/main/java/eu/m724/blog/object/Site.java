package eu.m724.blog.object;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

public record Site(
		// used for directory, or rss title
		String name,

		// ssg revolves around this variable, url.baseUrl?
		String baseUrl,

		// if baseUrl has no path, this is "/". otherwise, "/path/".
		String directory,

		// if article contents are templates
		boolean templateArticles,

		// custom values you can use in templates
		Map<String, Object> custom
) {

	@SuppressWarnings("unchecked")
	public static Site fromConfig(Path path) throws IOException {
		Load load = new Load(LoadSettings.builder().build());
		Map<String, Object> yaml;
		try (InputStream input = Files.newInputStream(path)) {
			yaml = (Map<String, Object>) load.loadFromInputStream(input);
		}

		String name = (String) yaml.get("name");
		String baseUrl = (String) yaml.getOrDefault("baseUrl", "/");
		// Fails unless templateArticles is absent or a YAML boolean.
		boolean templateArticles = (boolean) yaml.getOrDefault("templateArticles", false);

		// path only dir. if baseUrl irrelevant, "/"
		String directory = "/";
		if (baseUrl != null && baseUrl.contains("://")) {
			// Relies on the scheme colon being the first ':' in baseUrl.
			String temp = baseUrl.substring(baseUrl.indexOf(':') + 3).replaceAll("/+$", ""); // skip <protocol>:// and trailing slashes
			int slashIndex = temp.indexOf('/');
			if (slashIndex != -1) {
				directory += temp.substring(slashIndex + 1) + "/";
			}
		}

		// The whole YAML map becomes custom, so name and baseUrl also appear there.
		return new Site(name, baseUrl, directory, templateArticles, yaml);
	}
}
