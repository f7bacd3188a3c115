/*
 * Copies a directory tree while renaming each file to carry the CRC32C checksum of its content, so
 * a changed file gets a new name. The returned map links each source-relative path to its
 * checksum, letting the template renderer point references at the renamed files.
 */
package eu.m724.blog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32C;

public class CacheBuster {
	public static Map<String, String> copyTree(Path srcDir, Path destDir) throws IOException {
		var map = new HashMap<String, String>();
		try (Stream<Path> walk = Files.walk(srcDir)) {
			Set<Path> tree = walk.collect(Collectors.toSet());
			for (Path src : tree) {
				Path rel = srcDir.relativize(src);
				Path dest = destDir.resolve(rel);

				if (Files.isRegularFile(src)) {
					Path parent = dest.getParent();
					if (!Files.isDirectory(parent))
						Files.createDirectories(parent);

					String hash = hashFile(src);
					// For example, style.css with hash 1a2b3c4d is copied as style.1a2b3c4d.css.
					String filename = insertHashInPath(dest.getFileName().toString(), hash);
					dest = dest.resolveSibling(filename);

					Files.copy(src, dest);

					// The key is the unrenamed relative path, using the platform's separator.
					map.put(rel.toString(), hash);
				}
			}
		}

		return map;
	}

	public static String insertHashInPath(String path, String hash) {
		if (path == null || path.isEmpty() || hash == null) {
			return path;
		}

		// Only the last dot counts: archive.tar.gz becomes archive.tar.<hash>.gz, and a name with
		// no dot gets ".<hash>" appended.
		int lastDotIndex = path.lastIndexOf('.');

		if (lastDotIndex == -1) {
			return path + "." + hash;
		} else {
			String basePath = path.substring(0, lastDotIndex);
			String extension = path.substring(lastDotIndex + 1);

			return basePath + "." + hash + "." + extension;
		}
	}

	private static String hashFile(Path path) throws IOException {
		CRC32C crc = new CRC32C();

		byte[] buf = new byte[16384];
		try (InputStream is = Files.newInputStream(path)) {
			int read;
			while ((read = is.read(buf)) != -1) {
				crc.update(buf, 0, read);
			}
		}

		// toHexString drops leading zeros, so the hash has at most eight hex digits but may be
		// shorter.
		return Long.toHexString(crc.getValue());
	}
}
