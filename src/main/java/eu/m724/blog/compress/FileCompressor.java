package eu.m724.blog.compress;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

public class FileCompressor {
	private final String algorithm;

	/**
	 * Verifies support for the chosen algorithm at initiation
	 */
	public FileCompressor(String algorithm) throws NoSuchAlgorithmException {
		this.algorithm = algorithm;

		// verify algorithm support
		try {
			// Opening and closing a compressor over a discarding stream checks the algorithm once,
			// so an unsupported name fails here and not on the first compress call.
			CompressorOutputStream<?> os = new CompressorStreamFactory()
					.createCompressorOutputStream(algorithm, OutputStream.nullOutputStream());
			os.close();
		} catch (NoClassDefFoundError | CompressorException e) {
			// if no support for an algorithm, NoClassDefFoundError will be thrown
			// if support does exist, CompressorException of unavailable (this might be excess code actually)
			throw new NoSuchAlgorithmException(algorithm, e);
		} catch (IOException e) {
			// very very unexpected
			// we're closing an empty NULL stream
			throw new RuntimeException("Unexpected IOException closing test output stream", e);
		}
	}

	/**
	 * Automatically appends the extension to the provided filename
	 */
	public void compress(Path source) throws IOException, CompressorException {
		// The algorithm name becomes the extension as is, e.g. "index.html" with "gz" gives
		// "index.html.gz" in the same directory.
		Path destination = source.resolveSibling(source.getFileName() + "." + algorithm);
		compress(source, destination);
	}

	/**
	 * @throws FileAlreadyExistsException if destination already exists
	 */
	public void compress(Path source, Path destination) throws IOException, CompressorException {
		// Existing files are refused up front, because newOutputStream with no options would
		// truncate them.
		if (Files.exists(destination))
			throw new FileAlreadyExistsException(destination.toString());

		// Closing the compressor stream writes the end of the compressed format; the copy is
		// complete only after this block exits.
		try (CompressorOutputStream<?> outputStream = new CompressorStreamFactory()
				.createCompressorOutputStream(algorithm, Files.newOutputStream(destination))) {
			Files.copy(source, outputStream);
		}
	}

	public String getAlgorithm() {
		return algorithm;
	}
}
