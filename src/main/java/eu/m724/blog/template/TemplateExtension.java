/*
 * Pebble extension that exposes the site as the global variable "site" and adds two template
 * functions, static and asset. Each turns a relative path into a URL under the site's directory
 * and adds a file hash when one is recorded.
 */
package eu.m724.blog.template;

import eu.m724.blog.CacheBuster;
import eu.m724.blog.object.Site;

import io.pebbletemplates.pebble.extension.AbstractExtension;
import io.pebbletemplates.pebble.extension.Function;
import io.pebbletemplates.pebble.template.EvaluationContext;
import io.pebbletemplates.pebble.template.PebbleTemplate;

import java.util.List;
import java.util.Map;

/**
 * Just does some boring stuff like global variables and convenience functions.
 */
public class TemplateExtension extends AbstractExtension {
	private final Site site;
	/**
	 * Keys are prefixed paths such as "static/main.css", matching those built below; a path with
	 * no entry is returned without a hash.
	 */
	private final Map<String, String> fileHashes;

	public TemplateExtension(Site site, Map<String, String> fileHashes) {
		this.site = site;
		this.fileHashes = fileHashes;
	}

	@Override
	public Map<String, Function> getFunctions() {
		return Map.of(
				"static", new Function() {
					@Override
					public List<String> getArgumentNames() {
						return List.of("path");
					}

					@Override
					public Object execute(Map<String, Object> args, PebbleTemplate self, EvaluationContext context, int lineNumber) {
						// With no recorded hash, static("style.css") on a site whose directory is
						// "/blog/" gives "/blog/static/style.css".
						String path = "static/" + args.get("path");
						String hash = fileHashes.get(path);
						if (hash != null)
							path = CacheBuster.insertHashInPath(path, hash);
						return site.directory() + path;
					}
				},
				"asset", new Function() {
					@Override
					public List<String> getArgumentNames() {
						return List.of("path");
					}

					@Override
					public Object execute(Map<String, Object> args, PebbleTemplate self, EvaluationContext context, int lineNumber) {
						// Same lookup as static, but under the assets prefix.
						String path = "assets/" + args.get("path");
						String hash = fileHashes.get(path);
						if (hash != null)
							path = CacheBuster.insertHashInPath(path, hash);
						return site.directory() + path;
					}
				}
		);
	}

	@Override
	public Map<String, Object> getGlobalVariables() {
		return Map.of("site", site);
	}
}
