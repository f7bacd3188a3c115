/*
 * Checks each job of the blog program on a small site made fresh in a temporary folder. Each test
 * writes a config and articles with the `TestSites` helpers and commits them with git at fixed
 * times. It then builds the site, or runs `Main` or `Server`, and reads the files under the output
 * folder. Article files start with header lines ("title X", "live" for a published article), then
 * a blank line, then the body.
 */
package eu.m724.blog;

import static eu.m724.blog.TestSites.build;
import static eu.m724.blog.TestSites.commit;
import static eu.m724.blog.TestSites.create;
import static eu.m724.blog.TestSites.read;
import static eu.m724.blog.TestSites.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job of the program, on a site made in a temporary folder.
 */
class JobsTest {
	/**
	 * The base URL has the path /blog, so the site directory is "/blog/". Generated static and
	 * asset paths carry that prefix, and the server test mounts the output there.
	 */
	private static final String SITE = "name: Test\nbaseUrl: https://example.com/blog\n";
	/**
	 * An empty compress list means no compressed copies are written beside each output file, so
	 * folder listings hold only the copied files.
	 */
	private static final String PLAIN = "compress: []\n";

	/**
	 * JUnit gives each test a new empty folder, so every test starts without a generated_out
	 * folder.
	 */
	@TempDir
	Path dir;

	@Test
	void buildsIndexArticlesFeedAndCopiedFolders() throws Exception {
		Git git = create(dir, SITE, PLAIN);
		write(dir, "articles/one.html", "title One\nlive\n\nfirst");
		write(dir, "articles/a/b/deep.html", "title Deep\nlive\n\ndeep");
		// A file without the .html extension is not treated as an article; the assertion further
		// down checks it has no page.
		write(dir, "articles/notes.txt", "title Notes\nlive\n\nnot an article");
		commit(git, "alice", 1_800_000_000L);

		Path out = build(dir, false);

		// The index template prints each slug followed by ";", so "one;" means the article was
		// listed.
		assertTrue(read(out.resolve("index.html")).contains("one;"));
		assertTrue(read(out.resolve("article/one.html")).startsWith("One|"));
		// Subfolders under articles/ keep their path under article/.
		assertTrue(read(out.resolve("article/a/b/deep.html")).startsWith("Deep|"));
		assertFalse(Files.exists(out.resolve("article/notes.txt")));
		assertTrue(read(out.resolve("articles.rss")).contains("<title>Deep</title>"));
		assertTrue(Files.exists(out.resolve("assets/logo.svg")));
		// Exactly one entry means only style.css was copied, with no compressed copy beside it.
		assertEquals(1, list(out.resolve("static")).size());
	}

	@Test
	void existingOutputNeedsForce() throws Exception {
		Git git = create(dir, SITE, PLAIN);
		write(dir, "articles/one.html", "live\n\nfirst");
		commit(git, "alice", 1_800_000_000L);
		Path out = build(dir, false);
		// A stray file in the old output shows whether a forced build clears the folder first.
		write(out, "stale.txt", "old");

		BlogBuilder again = BlogBuilder.fromPath(dir);
		var e = assertThrows(FileAlreadyExistsException.class, () -> again.mkdirs(false));
		assertEquals("Output directory already exists. --force?", e.getReason());

		// With force the existing output is removed, since stale.txt is gone after the build.
		again.mkdirs(true);
		again.build();
		assertFalse(Files.exists(out.resolve("stale.txt")));
		assertTrue(Files.exists(out.resolve("article/one.html")));
	}

	@Test
	void templateAndOutputFoldersComeFromOptions() throws Exception {
		Git git = create(dir, SITE, PLAIN);
		write(dir, "articles/one.html", "live\n\nfirst");
		write(dir, "other/index_template.html", "other index");
		write(dir, "other/article_template.html", "other article");
		write(dir, "other/static/other.css", "p {}");
		commit(git, "alice", 1_800_000_000L);
		Path out = dir.resolve("elsewhere");

		// "-t" picks another template folder and "--output-dir" another output folder; the last
		// argument is the site folder.
		Main.main(new String[] { "-t", dir.resolve("other").toString(), "--output-dir", out.toString(),
				dir.toString() });

		assertEquals("other index", read(out.resolve("index.html")));
		assertEquals("other article", read(out.resolve("article/one.html")));
		// Only the prefix is checked, so a hash inserted before the extension still passes.
		assertTrue(list(out.resolve("static")).getFirst().startsWith("other."));
		assertFalse(Files.exists(dir.resolve("generated_out")));
	}

	@Test
	void draftsAreRenderedOnlyWhenAskedFor() throws Exception {
		Git git = create(dir, SITE, PLAIN);
		// No "live" header line, so the article is a draft.
		write(dir, "articles/draft.html", "title Draft\n\nnot yet");
		commit(git, "alice", 1_800_000_000L);

		Path out = build(dir, false);
		assertFalse(Files.exists(out.resolve("article/draft.html")));

		// "--force" is needed because the first build left output behind; "-d" asks for drafts.
		Main.main(new String[] { "--force", "-d", dir.toString() });
		assertTrue(Files.exists(out.resolve("article/draft.html")));
	}

	@Test
	void serverServesOutputUnderSiteDirectory() throws Exception {
		Git git = create(dir, SITE, PLAIN);
		write(dir, "articles/one.html", "title One\nlive\n\nfirst");
		commit(git, "alice", 1_800_000_000L);
		Path out = build(dir, false);
		int port;
		// Binding port 0 yields a free port; the socket is closed before the server binds the same
		// port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}

		new Server(out, "/blog/", new InetSocketAddress("localhost", port)).start();

		HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/blog/article/one.html")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		assertEquals(read(out.resolve("article/one.html")), response.body());
	}

	@Test
	void compressesEveryFileAndSkipsUnknownAlgorithms() throws Exception {
		// "nope" is not a known algorithm, so it must be skipped without failing the build.
		Git git = create(dir, SITE, "compress: [gz, nope]\n");
		write(dir, "articles/one.html", "live\n\nfirst");
		commit(git, "alice", 1_800_000_000L);

		Path out = build(dir, false);

		for (String name : List.of("index.html", "articles.rss", "article/one.html", "assets/logo.svg")) {
			try (InputStream in = new GZIPInputStream(Files.newInputStream(out.resolve(name + ".gz")))) {
				// Each .gz file must decompress to exactly the bytes of the file it sits beside.
				assertArrayEquals(Files.readAllBytes(out.resolve(name)), in.readAllBytes());
			}
			assertFalse(Files.exists(out.resolve(name + ".nope")));
		}
	}

	@Test
	void cacheBustingRenamesFilesAndTemplatePathsFollow() throws Exception {
		// Only assets get hashed names here, while template static files keep theirs.
		Git git = create(dir, SITE, "remapTemplateStatic: false\nremapAssets: true\n");
		write(dir, "articles/one.html", "live\n\nfirst");
		commit(git, "alice", 1_800_000_000L);

		Path out = build(dir, false);

		String asset = list(out.resolve("assets")).getFirst();
		// The asset name must hold 1 to 8 hex digits between the base name and the extension.
		assertTrue(asset.matches("logo\\.[0-9a-f]{1,8}\\.svg"), asset);
		assertTrue(Files.exists(out.resolve("static/style.css")));
		// The static() and asset() template helpers give site-directory paths that follow any
		// renaming.
		assertEquals("one;static=/blog/static/style.css asset=/blog/assets/" + asset, read(out.resolve("index.html")));
	}

	@Test
	void articleBodiesAreTemplatesOnlyWhenTheSiteSaysSo() throws Exception {
		Git git = create(dir, SITE + "templateArticles: true\n", PLAIN);
		write(dir, "articles/one.html", "title One\nlive\n\nI am {{ article.title }} on {{ site.name }}");
		commit(git, "alice", 1_800_000_000L);

		assertTrue(read(build(dir, false).resolve("article/one.html")).endsWith("|I am One on Test"));

		// The rewritten site.yml drops the flag; no commit is needed, and the forced rebuild must
		// leave the body text literal.
		write(dir, "site.yml", SITE);
		BlogBuilder builder = BlogBuilder.fromPath(dir);
		builder.mkdirs(true);
		builder.build();
		assertTrue(read(dir.resolve("generated_out/article/one.html")).endsWith("|I am {{ article.title }} on {{ site.name }}"));
	}

	@Test
	void gitHistoryGivesAuthorsRevisionsAndOrder() throws Exception {
		Git git = create(dir, SITE, PLAIN);
		write(dir, "articles/old.html", "title Old\nlive\n\nv1");
		commit(git, "alice", 1_800_000_000L);
		write(dir, "articles/old.html", "title Old\nlive\n\nv2");
		commit(git, "bob", 1_800_000_100L);
		write(dir, "articles/new.html", "title New\nlive\n\nnew");
		commit(git, "carol", 1_800_000_200L);

		Path out = build(dir, false);

		// Two commits touched old.html, so revisions is 2, createdBy is the first author (alice)
		// and modifiedBy the last (bob).
		assertEquals("Old|2|alice|bob|v2", read(out.resolve("article/old.html")));
		assertTrue(read(out.resolve("index.html")).startsWith("new;old;"));
		// The expected pubDate, 15 Jan 2027 08:00:00, is epoch 1_800_000_000, alice's first commit
		// of old.html, not bob's at 08:01:40. The feed therefore dates an entry by when it was
		// created.
		String feed = read(out.resolve("articles.rss"));
		// New comes before Old in the feed, as in the index: newest creation first.
		assertTrue(feed.indexOf("<title>New</title>") < feed.indexOf("<title>Old</title>"));
		// English although the tests run in a German locale (see the surefire settings).
		assertTrue(feed.contains("<pubDate>Fri, 15 Jan 2027 08:00:00 Z</pubDate>"), feed);
	}

	@Test
	void helpPrintsUsageAndExitsWithTwo() throws Exception {
		// Main runs in a child JVM with the same classpath, because the expected exit code 2 ends
		// the process and would otherwise stop the test run.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName(), "--help")
				.redirectErrorStream(true).start();
		// redirectErrorStream merges stderr into this stream, so usage text is caught whichever
		// stream it goes to. Reading to the end before waitFor keeps a full pipe from blocking the
		// child.
		String output = new String(process.getInputStream().readAllBytes());

		assertEquals(2, process.waitFor());
		assertTrue(output.contains("usage: "), output);
		assertTrue(output.contains("-no-browser"), output);
	}

	/**
	 * Returns only the names of the folder's direct children; the try block closes the directory
	 * stream.
	 */
	private static List<String> list(Path folder) throws Exception {
		try (Stream<Path> files = Files.list(folder)) {
			return files.map(file -> file.getFileName().toString()).toList();
		}
	}
}
