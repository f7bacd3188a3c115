/*
 * Builds a static blog from a git working tree. It reads site.yml and render.yml, copies assets
 * and template static files (optionally renamed with content hashes), and renders every HTML
 * article through the template renderer. It then writes an index page and an RSS feed with
 * articles sorted newest first, and may compress every output file. The fluent directory setters
 * must be called before mkdirs, and mkdirs before build, because build creates the article folder
 * with createDirectory inside the output directory. The site, render options and template are
 * loaded lazily on the first build, and startServer reads the site, so build must run first.
 */
package eu.m724.blog;

import eu.m724.blog.compress.FileCompressor;
import eu.m724.blog.compress.NoSuchAlgorithmException;
import eu.m724.blog.object.Article;
import eu.m724.blog.object.Feed;
import eu.m724.blog.object.RenderOptions;
import eu.m724.blog.object.Site;
import eu.m724.blog.template.TemplateRenderer;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.io.file.PathUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlogBuilder {
	private static final Logger LOGGER = LoggerFactory.getLogger(BlogBuilder.class);

	private final Git git;
	private final Path workingDirectory;
	private Site site;
	private TemplateRenderer template;
	private RenderOptions renderOptions;
	private Path templateDirectory;
	private Path outputDirectory;
	private boolean renderDrafts = false;

	public BlogBuilder(Git git) {
		this.git = git;
		// The repository directory is the .git folder, so its parent is the working tree that
		// holds site.yml, render.yml, articles and assets.
		this.workingDirectory = git.getRepository().getDirectory().toPath().getParent();

		this.templateDirectory = workingDirectory.resolve("template");
		this.outputDirectory = workingDirectory.resolve("generated_out");
	}

	public static BlogBuilder fromPath(Path workingDirectory) throws IOException {
		Repository repository = new RepositoryBuilder().setGitDir(workingDirectory.resolve(".git").toFile()).build();
		Git git = new Git(repository);
		return new BlogBuilder(git);
	}

	public BlogBuilder templateDirectory(Path templateDirectory) {
		this.templateDirectory = templateDirectory;
		return this;
	}

	public BlogBuilder outputDirectory(Path outputDirectory) {
		this.outputDirectory = outputDirectory;
		return this;
	}

	public BlogBuilder renderDrafts(boolean renderDrafts) {
		this.renderDrafts = renderDrafts;
		return this;
	}

	/**
	 * Create the output directory
	 * 
	 * @param force Whether to delete the build if it already exists
	 * @throws IOException
	 */
	public void mkdirs(boolean force) throws IOException {
		// With force the whole existing output tree is deleted recursively before being recreated,
		// so nothing from an older build survives.
		if (outputDirectory.toFile().exists()) {
			if (!force) {
				throw new FileAlreadyExistsException(outputDirectory.toString(), null,
						"Output directory already exists. --force?");
			}

			PathUtils.deleteDirectory(outputDirectory);
		}

		// createDirectory rather than createDirectories, so the parent of the output directory
		// must already exist.
		Files.createDirectory(outputDirectory);
	}

	public void build() throws IOException {
		LOGGER.debug("Loading site...");
		// Site, render options and template are only loaded when still null, so a second build
		// reuses the first build's configuration.
		if (site == null) {
			site = Site.fromConfig(workingDirectory.resolve("site.yml"));
		}

		if (renderOptions == null) {
			renderOptions = RenderOptions.fromConfig(workingDirectory.resolve("render.yml"));
		}

		LOGGER.debug("Copying static assets...");
		// Assets are copied before the template renderer is created because the renderer receives
		// the path-to-hash map produced by the copy.
		Map<String, String> fileHashes = copyStaticAssets();

		if (template == null) {
			this.template = new TemplateRenderer(site, templateDirectory, fileHashes);
		}

		LOGGER.debug("Rendering articles...");
		List<Article> articles = renderArticles();

		LOGGER.debug("Rendering meta...");
		// Sorting happens after rendering because the article files are visited in unspecified
		// order; the one sorted list then feeds both the index and the RSS feed.
		articles.sort(Comparator.comparing(Article::createdAt).reversed());
		Files.writeString(outputDirectory.resolve("index.html"), template.renderIndex(articles));
		Files.writeString(outputDirectory.resolve("articles.rss"), Feed.generateRss(site, articles));

		// Compression runs last so it covers the articles, index, feed and copied assets.
		if (!renderOptions.compress().isEmpty()) {
			LOGGER.debug("Compressing...");
			compressOutput();
		}
	}

	/**
	 * Start Java HTTP Server on localhost with a free port
	 * 
	 * @param openBrowser Whether to open the default browser with the server
	 * @throws IOException
	 */
	public void startServer(boolean openBrowser) throws IOException {
		// The site's directory value becomes the HTTP context path, so the browser URL matches
		// where the pages expect to live.
		Server server = new Server(outputDirectory, site.directory());
		server.start();
		if (openBrowser)
			server.openBrowser();
	}

	private List<Article> renderArticles() throws IOException {
		// Throws if the article folder already exists, so each build needs an output directory
		// freshly prepared by mkdirs.
		Files.createDirectory(outputDirectory.resolve("article"));
		Path articleDirectory = workingDirectory.resolve("articles");

		var articles = new ArrayList<Article>();
		try (Stream<Path> stream = Files.walk(articleDirectory)) {
			// The walk is collected into a Set, so articles are processed in no particular order.
			Iterator<Path> files = stream.collect(Collectors.toSet()).iterator();
			while (files.hasNext()) {
				Path file = files.next();
				if (!Files.isRegularFile(file))
					continue;

				if (!file.toString().endsWith(".html")) {
					LOGGER.warn("[Article {}] Unsupported file type", file.getFileName());
					continue;
				}

				file = articleDirectory.relativize(file);
				Article article = Article.fromFile(git, file);

				// Skipped drafts are neither written nor added to the list, so they also stay out
				// of the index and feed.
				if (article.draft() && !renderDrafts) {
					LOGGER.info("[Article {}] Draft. Ignoring, because you didn't specify to render drafts.",
							file.getFileName());
					continue;
				}

				String render = template.renderArticle(article);
				Path outFile = outputDirectory.resolve("article").resolve(file);
				Files.createDirectories(outFile.getParent());
				Files.writeString(outFile, render);

				articles.add(article);
			}
		}

		return articles;
	}

	/**
	 * Returns keys such as "assets/img/a.png" or "static/style.css" mapped to their CRC hash, only
	 * for trees copied with remapping; the map is empty when neither remap option is set.
	 */
	private Map<String, String> copyStaticAssets() throws IOException {
		var fileHashes = new HashMap<String, String>();

		if (renderOptions.remapAssets()) {
			Map<String, String> assetHashes = CacheBuster.copyTree(workingDirectory.resolve("assets"),
					outputDirectory.resolve("assets"));
			assetHashes.forEach((k, v) -> fileHashes.put("assets/" + k, v));
		} else {
			copyTree(workingDirectory.resolve("assets"), outputDirectory.resolve("assets"));
		}

		if (renderOptions.remapTemplateStatic()) {
			Map<String, String> templateStaticHashes = CacheBuster.copyTree(templateDirectory.resolve("static"),
					outputDirectory.resolve("static"));
			templateStaticHashes.forEach((k, v) -> fileHashes.put("static/" + k, v));
		} else {
			copyTree(templateDirectory.resolve("static"), outputDirectory.resolve("static"));
		}

		return fileHashes;
	}

	/**
	 * Unknown algorithm names are logged and dropped, so the remaining algorithms still run.
	 */
	private void compressOutput() throws IOException {
		List<FileCompressor> compressors = new ArrayList<>();
		for (String algorithm : renderOptions.compress()) {
			try {
				compressors.add(new FileCompressor(algorithm));
			} catch (NoSuchAlgorithmException e) {
				LOGGER.error("No such compression algorithm, ignoring: {}", e.getAlgorithm());
			}
		}

		Set<Path> tree;
		// The file list is snapshotted before any compressor runs, so files written during
		// compression are not in the list.
		try (Stream<Path> walk = Files.walk(outputDirectory)) {
			tree = walk.filter(file -> Files.isRegularFile(file)).collect(Collectors.toSet());
		}

		for (FileCompressor compressor : compressors) {
			for (Path path : tree) {
				try {
					compressor.compress(path);
				} catch (CompressorException e) {
					LOGGER.error("Error compressing \"{}\" to \"{}\": {}", path, compressor.getAlgorithm(),
							e.getMessage());
				}
			}
		}
	}

	/**
	 * Only regular files are copied and their parent folders created on demand, so empty source
	 * directories are not reproduced; Files.copy without options throws if a destination file
	 * already exists.
	 */
	private void copyTree(Path srcDir, Path destDir) throws IOException {
		try (Stream<Path> walk = Files.walk(srcDir)) {
			Set<Path> tree = walk.collect(Collectors.toSet());
			for (Path src : tree) {
				Path rel = srcDir.relativize(src);
				Path dest = destDir.resolve(rel);

				if (Files.isRegularFile(src)) {
					Path parent = dest.getParent();
					if (!Files.isDirectory(parent))
						Files.createDirectories(parent);
					Files.copy(src, dest);
				}
			}
		}
	}
}
