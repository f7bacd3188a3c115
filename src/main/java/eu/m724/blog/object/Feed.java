package eu.m724.blog.object;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

public class Feed {
	/**
	 * RFC 822 dates need English day and month names, whatever the JVM default locale.
	 */
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

	public static String generateRss(Site site, List<Article> articles) {
		StringBuilder content = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		content.append("<rss version=\"2.0\"><channel>");

		content.append("<title>%s</title>".formatted(escape(site.name())));
		content.append("<link>%s</link>".formatted(escape(site.baseUrl())));

		// todo lastBuildDate

		for (Article article : articles) {
			content.append("<item>");

			content.append("<title>%s</title>".formatted(escape(article.title())));
			// Item links are baseUrl, without its trailing slashes, + "/article/" + slug + ".html".
			content.append("<link>%s/article/%s.html</link>".formatted(escape(site.baseUrl().replaceAll("/+$", "")), escape(article.slug())));
			content.append("<description>%s</description>".formatted(escape(article.summary())));
			content.append("<pubDate>%s</pubDate>".formatted(article.createdAt().format(formatter)));

			// todo guid

			content.append("</item>");
		}

		content.append("</channel></rss>");
		return content.toString();
	}

	// escapes XML special characters so text can't break the feed markup
	private static String escape(String text) {
		// A null passes through and is printed as "null" by formatted.
		if (text == null)
			return null;
		// "&" must go first, or the ampersands of the entities added after it would be escaped
		// again.
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
