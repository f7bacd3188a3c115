/*
 * Command-line entry point that parses the options and one positional working directory, builds
 * the blog into the output directory, and reports the elapsed time. With --server it then serves
 * the result and, unless --no-browser is given, opens a browser. The help option, bad options or a
 * missing working directory print the help text and exit with status 2. The server option also
 * turns on draft rendering, so local previews include unfinished articles.
 */
package eu.m724.blog;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws IOException {
        CommandLine cmd = getCommandLine(args);
        if (cmd == null) {
            System.exit(2);
        }

        args = cmd.getArgs();
        // Only the first positional argument is used; any further ones are ignored.
        Path workingDirectory = Path.of(args[0]);
        // These defaults match the BlogBuilder constructor's defaults, so both agree when no
        // option is given.
        Path templateDirectory = Path.of(cmd.getOptionValue("template-dir",
                workingDirectory.resolve("template").toString()));
        Path outputDirectory = Path.of(cmd.getOptionValue("output-dir",
                workingDirectory.resolve("generated_out").toString()));
        boolean force = cmd.hasOption("force");
        boolean startServer = cmd.hasOption("server");
        boolean openBrowser = !cmd.hasOption("no-browser");
        boolean renderDrafts = cmd.hasOption("draft") || startServer;

        // The timing covers opening the repository, preparing the output directory and building,
        // but not the server.
        long start = System.nanoTime();

        var builder = BlogBuilder.fromPath(workingDirectory)
                .templateDirectory(templateDirectory)
                .outputDirectory(outputDirectory)
                .renderDrafts(renderDrafts);

        builder.mkdirs(force);

        LOGGER.info("Building...");
        builder.build();

        long end = System.nanoTime();

        // Nanoseconds are divided by one million, e.g. 1234567890 ns is shown as "1234.57" ms.
        LOGGER.info("Exported to {} in {} ms", outputDirectory.toAbsolutePath(),
                "%.2f".formatted((double) (end - start) / 1000000));

        if (startServer) {
            builder.startServer(openBrowser);
        }
    }

    /**
     * Returns null after printing the message and the help text for the help option, a missing
     * working directory or an unparsable command line.
     */
    private static CommandLine getCommandLine(String[] args) {
        Options options = new Options()
                .addOption("h", "help", false, "Show help")
                .addOption("f", "force", false, "Overwrite current build")
                .addOption("t", "template-dir", true, "Template directory. Default: working directory/template")
                .addOption("o", "output-dir", true,
                        "Output directory. Default: working directory/generated_out")
                .addOption("s", "server", false, "Run webserver. Default: no")
                .addOption("no-browser", false, "Do NOT open browser on server start")
                .addOption("d", "draft", false, "Render drafts. Default: only with server");

        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine commandLine = parser.parse(options, args);
            if (commandLine.hasOption("help")) {
                // Help is routed through ParseException so it shares the help-printing path.
                throw new ParseException("Showing help");
            }
            if (commandLine.getArgs().length == 0) {
                throw new ParseException("Missing required argument: WORKDIR");
            }
            return commandLine;
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            new HelpFormatter().printHelp("blog-software-java [OPTION]... [WORKDIR]", options);
            return null;
        }
    }
}
