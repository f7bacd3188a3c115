package eu.m724.blog.object;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record Article(
		// identity attributes
		String slug,

		// typical metadata
		String title, String summary, boolean draft,

		// git metadata
		int revisions,
		String createdBy, ZonedDateTime createdAt,
		String modifiedBy, ZonedDateTime modifiedAt,

		// custom metadata, might use these in templates, especially useful when using templates from other projects
		Map<String, String> custom,

		// no metadata :(
		String rawContent

) {
	private static final Logger LOGGER = LoggerFactory.getLogger(Article.class);

	public static Article fromFile(Git git, Path path) throws IOException {
		// The slug is the file name up to its first dot, e.g. "my.post.txt" gives "my".
		String slug = path.getFileName().toString().split("\\.")[0];

		// make it relative for Git queries
		path = Path.of("articles").resolve(path);

		// The repository directory is the .git folder, so its parent is the working tree that
		// "articles/..." resolves against.
		List<String> lines = Files.readAllLines(
				git.getRepository().getDirectory().toPath().getParent().resolve(path)
		);

		// read the properties
		HashMap<String, String> properties = new HashMap<>();
		// Header lines are "key rest" up to the first line whose first word is empty, so a blank
		// or space-led line ends them. Removing them leaves only the body in lines.
		while (!lines.isEmpty()) {
			String line = lines.removeFirst();

			String[] parts = line.split(" ");
			String key = parts[0].toLowerCase();
			// Example: "Title My Post" gives key "title" and data "My Post".
			String data = line.substring(key.length()).strip();

			if (key.isEmpty())
				break; // when the line is empty, metadata ends.

			// The first occurrence of a key wins; later ones are only logged.
			if (properties.putIfAbsent(key, data) != null) {
				LOGGER.warn("[Article {}] Ignoring duplicate property: {}", slug, key);
			}
		}

		String content = String.join("\n", lines).strip();

		// others: unknown or default values. will be used to construct the Article
		String title = "NO TITLE SET",
				summary = "NO SUMMARY SET";
		boolean draft = true;
		HashMap<String, String> custom = new HashMap<>();  // don't actually want to default these

		for (Map.Entry<String, String> property : properties.entrySet()) {
			String value = property.getValue();

			switch (property.getKey()) {
				// non-custom, hardcoded known values
				case "title" -> title = value;
				case "summary" -> summary = value;
				// Any "live" line publishes the article whatever its value; without one it stays a
				// draft.
				case "live" -> draft = false;

				// any other property goes into the custom values
				default -> {
					// it's important they're kept as is, and types aren't parsed.
					// templates are SERVER-SIDE.
					custom.put(property.getKey(), value);
				}
			}
		}

		// git metadata from the commit history of the file
		int revisions = 0;
		String createdBy = "UNKNOWN AUTHOR";
		// Epoch zero stands in when the file has no commits in the log.
		ZonedDateTime createdAt = Instant.EPOCH.atZone(ZoneOffset.UTC);
		String modifiedBy = "UNKNOWN AUTHOR";
		ZonedDateTime modifiedAt = Instant.EPOCH.atZone(ZoneOffset.UTC);

		try {
			// path is already relative to the repository, like "articles/example.txt"
			Iterable<RevCommit> commits = git.log().addPath(path.toString()).call();
			for (RevCommit commit : commits) {
				// The log runs newest first, so this is overwritten on every commit and the oldest
				// commit remains. Times are commit times, not author times.
				createdBy = commit.getAuthorIdent().getName();
				createdAt = Instant.ofEpochSecond(commit.getCommitTime()).atZone(ZoneOffset.UTC);
				// the first commit in the log is the latest, so it sets modifiedBy and modifiedAt
				if (revisions++ == 0) {
					modifiedBy = createdBy;
					modifiedAt = createdAt;
				}
			}
		} catch (GitAPIException e) {
			// A failed history lookup forces draft even when "live" was set.
			draft = true;
			LOGGER.warn("[Article {}] Draft because of a Git exception: {}", slug, e.getMessage());
		}

		// now construct... ugh
		return new Article(
				slug, title, summary, draft,
				revisions, createdBy, createdAt, modifiedBy, modifiedAt,
				custom, content
		);
	}
}
