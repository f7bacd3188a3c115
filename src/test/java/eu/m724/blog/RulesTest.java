/*
 * Tests the rules under the jobs by calling the classes directly rather than through a full build:
 * header parsing with `Article.fromFile`, `Site.fromConfig`, hash insertion with `CacheBuster` and
 * escaping in `Feed.generateRss`. Site folders and commits come from the `TestSites` helpers.
 */
package eu.m724.blog;

import static eu.m724.blog.TestSites.commit;
import static eu.m724.blog.TestSites.create;
import static eu.m724.blog.TestSites.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.m724.blog.object.Article;
import eu.m724.blog.object.Feed;
import eu.m724.blog.object.Site;

import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the jobs rest on: article headers, the site directory, hashed names and the feed.
 */
class RulesTest {
	@TempDir
	Path dir;

	@Test
	void articleHeaderRules() throws Exception {
		Git git = create(dir, "name: Test\n", "compress: []\n");
		// "Title First" sets the title although a lowercase "title Second" follows. "mood Happy
		// today" becomes a custom entry valued with the rest of the line. Lines after the blank
		// line are body even when they look like headers.
		write(dir, "articles/my.post.html", "Title First\ntitle Second\nlive\nmood Happy today\n\nbody\ntitle Body line");
		commit(git, "alice", 1_800_000_000L);

		// The path is relative to the articles folder.
		Article article = Article.fromFile(git, Path.of("my.post.html"));

		// The slug stops at the first dot: "my.post.html" gives "my".
		assertEquals("my", article.slug());
		assertEquals("First", article.title());
		assertFalse(article.draft());
		assertEquals(Map.of("mood", "Happy today"), article.custom());
		assertEquals("body\ntitle Body line", article.rawContent());
		// With no summary header the summary falls back to this fixed text.
		assertEquals("NO SUMMARY SET", article.summary());
	}

	@Test
	void failedHistoryLookupMakesADraft() throws Exception {
		Git git = create(dir, "name: Test\n", "compress: []\n");
		// The file says "live", yet with no commit the history lookup fails and the article is
		// still a draft.
		write(dir, "articles/one.html", "live\n\nbody");

		// No commit yet, so the log has no HEAD to start from.
		assertTrue(Article.fromFile(git, Path.of("one.html")).draft());
	}

	@Test
	void siteDirectoryComesFromBaseUrlPath() throws Exception {
		// Without a base URL, or with an empty path, the directory is "/"; a path always gets a
		// trailing slash.
		assertEquals("/", site("name: Test\n").directory());
		assertEquals("/", site("baseUrl: https://example.com\n").directory());
		assertEquals("/", site("baseUrl: https://example.com/\n").directory());
		assertEquals("/blog/", site("baseUrl: https://example.com/blog/\n").directory());
		Site withPath = site("baseUrl: https://example.com/blog\nextra: 1\n");
		assertEquals("/blog/", withPath.directory());
		// Unknown keys land in the custom map with their YAML types, here the integer 1.
		assertEquals(1, withPath.custom().get("extra"));
	}

	@Test
	void hashGoesBeforeTheLastExtension() {
		// The hash goes before the last dot; a name without a dot gets it appended, and a null
		// hash leaves the name unchanged.
		assertEquals("style.1a2b.css", CacheBuster.insertHashInPath("style.css", "1a2b"));
		assertEquals("README.1a2b", CacheBuster.insertHashInPath("README", "1a2b"));
		assertEquals("style.css", CacheBuster.insertHashInPath("style.css", null));
	}

	@Test
	void feedEscapesText() {
		ZonedDateTime date = ZonedDateTime.of(2027, 1, 15, 8, 0, 0, 0, ZoneOffset.UTC);
		Site site = new Site("Tom & Jerry", "https://example.com/", "/", false, Map.of());
		Article article = new Article("a", "1 < 2", "say \"hi\"", false, 1, "x", date, "x", date, Map.of(), "");

		String feed = Feed.generateRss(site, List.of(article));

		assertTrue(feed.contains("<title>Tom &amp; Jerry</title>"), feed);
		assertTrue(feed.contains("<title>1 &lt; 2</title>"), feed);
		assertTrue(feed.contains("<description>say &quot;hi&quot;</description>"), feed);
		// The link is the base URL followed by "article/", the slug and ".html".
		assertTrue(feed.contains("<link>https://example.com/article/a.html</link>"), feed);
	}

	/**
	 * Each call overwrites site.yml, so calls in one test don't mix settings.
	 */
	private Site site(String yaml) throws Exception {
		write(dir, "site.yml", yaml);
		return Site.fromConfig(dir.resolve("site.yml"));
	}
}
