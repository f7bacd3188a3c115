/*
 * Renders the site's pages with Pebble. The constructor loads the index and article templates once
 * from the template directory. Each render call evaluates one of them against a small context map
 * into a string. When the site enables template articles, an article's raw content is first
 * rendered as its own literal template and then placed into the article page.
 */
package eu.m724.blog.template;

import eu.m724.blog.object.Article;
import eu.m724.blog.object.Site;

import io.pebbletemplates.pebble.PebbleEngine;
import io.pebbletemplates.pebble.loader.FileLoader;
import io.pebbletemplates.pebble.template.PebbleTemplate;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class TemplateRenderer {
	// used to check whether article contents are templates
	private final Site site;

	private final PebbleEngine pebbleEngine;
	private final PebbleTemplate indexTemplate;
	private final PebbleTemplate articleTemplate;

	public TemplateRenderer(Site site, Path templateDirectory, Map<String, String> fileHashes) {
		FileLoader loader = new FileLoader();
		// Template names resolve inside this directory with ".html" appended, so "index_template"
		// must exist as index_template.html.
		loader.setPrefix(templateDirectory.toString());
		loader.setSuffix(".html");

		pebbleEngine = new PebbleEngine.Builder()
				.loader(loader)
				.extension(new TemplateExtension(site, fileHashes))
				.build();

		this.site = site;
		// Both templates are loaded here, so a missing file fails at construction rather than at
		// render time.
		indexTemplate = pebbleEngine.getTemplate("index_template");
		articleTemplate = pebbleEngine.getTemplate("article_template");
	}

	public String renderIndex(List<Article> articles) throws IOException {
		Map<String, List<Article>> context = Map.of("articles", articles);
		return renderTemplate(indexTemplate, context);
	}

	public String renderArticle(Article article) throws IOException {
		String content = article.rawContent();

		// The inner render sees only the article, and its output replaces the raw content passed
		// to the page template.
		if (site.templateArticles()) {
			Map<String, Article> context = Map.of("article", article);
			content = renderTemplate(
					pebbleEngine.getLiteralTemplate(content),
					context
			);
		}

		Map<String, Object> context = Map.of("article", article, "content", content);
		return renderTemplate(articleTemplate, context);
	}

	/**
	 * Evaluates into an in-memory buffer; the cast is needed because evaluate takes a Map<String,
	 * Object>.
	 */
	private String renderTemplate(PebbleTemplate template, Map<String, ?> context) throws IOException {
		StringWriter writer = new StringWriter();
		//noinspection unchecked
		template.evaluate(writer, (Map<String, Object>) context);
		return writer.toString();
	}
}
