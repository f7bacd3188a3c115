/*
 * Writes throwaway site folders for the tests: config files, two templates, a stylesheet and a
 * logo. It then turns the folder into a git repository that commits with fixed authors and times.
 * `create` must come before `commit`, and `build` reads the committed history, so article dates
 * and authors are predictable.
 */
package eu.m724.blog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;

/**
 * Writes small site folders, with their git history, for the tests.
 */
final class TestSites {
	/**
	 * Prints each slug with ";" in index order, then the URLs from the static() and asset()
	 * helpers, so tests can check both order and renamed paths.
	 */
	static final String INDEX = "{% for article in articles %}{{ article.slug }};{% endfor %}"
			+ "static={{ static('style.css') }} asset={{ asset('logo.svg') }}";
	/**
	 * Fields are joined with "|" so tests can match positions. "raw" keeps the body from being
	 * escaped.
	 */
	static final String ARTICLE = "{{ article.title }}|{{ article.revisions }}|{{ article.createdBy }}|"
			+ "{{ article.modifiedBy }}|{{ content | raw }}";

	static Git create(Path dir, String siteYml, String renderYml) throws Exception {
		write(dir, "site.yml", siteYml);
		write(dir, "render.yml", renderYml);
		write(dir, "template/index_template.html", INDEX);
		write(dir, "template/article_template.html", ARTICLE);
		write(dir, "template/static/style.css", "body {}");
		write(dir, "assets/logo.svg", "<svg/>");
		// The repository starts with no commits, which the failed-history test relies on.
		return Git.init().setDirectory(dir.toFile()).call();
	}

	static void write(Path dir, String name, String text) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	static void commit(Git git, String author, long epochSecond) throws Exception {
		// "." stages every file in the folder, configs and templates included.
		git.add().addFilepattern(".").call();
		// The same identity is author and committer, with a fixed epoch in UTC, so the history
		// dates don't depend on the clock or the zone.
		PersonIdent ident = new PersonIdent(author, author + "@example.com", Instant.ofEpochSecond(epochSecond),
				ZoneOffset.UTC);
		git.commit().setAuthor(ident).setCommitter(ident).setMessage("by " + author).call();
	}

	static Path build(Path dir, boolean drafts) throws Exception {
		BlogBuilder builder = BlogBuilder.fromPath(dir).renderDrafts(drafts);
		// Without force this throws if generated_out exists, so it suits only a first build; later
		// builds need mkdirs(true).
		builder.mkdirs(false);
		builder.build();
		return dir.resolve("generated_out");
	}

	static String read(Path file) throws Exception {
		return Files.readString(file);
	}
}
