package com.wm.app.b2b.server.migrate;

import com.wm.util.SortedPropertiesWriter;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.io.Console;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The migration tool's helpers: its messages (texts of MigrationBundle), the console prompts, and
 * reading an installation's version, packages, node files and server settings.
 */
public class MigrationUtil {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.wm.app.b2b.server.migrate.resources.MigrationBundle");
    private static final String[] ALL_NONE_INDIVIDUAL = { "All", "None", "Individual" };

    /** The bundle's text of the key formatted with args; a text that is no key comes back as it is. */
    public static String formatMessage(String key, Object... args) {
        return BUNDLE.containsKey(key) ? MessageFormat.format(BUNDLE.getString(key), args) : key;
    }

    public static void recordMessage(String key, Object... args) {
        System.out.println(formatMessage(key, args));
    }

    public static void recordWarning(String key, Object[] args) {
        System.out.println(formatMessage("migrationWarning", formatMessage(key, args)));
    }

    public static void recordError(String key, Object[] args, Throwable t) {
        System.err.println(formatMessage("migrationError", formatMessage(key, args)));
    }

    public static void recordError(String key, Object... args) {
        recordError(key, args, null);
    }

    public static boolean isAll(String choice) {
        return "All".equalsIgnoreCase(choice);
    }

    public static boolean isNone(String choice) {
        return "None".equalsIgnoreCase(choice);
    }

    public static boolean isIndividual(String choice) {
        return "Individual".equalsIgnoreCase(choice);
    }

    /** Asks whether to go on after the error; no when the console cannot be read. */
    public static boolean continueOnError(String errMsg) {
        try {
            return promptForYesOrNo(formatMessage("migrationContinueOnError", errMsg));
        } catch (IOException e) {
            return false;
        }
    }

    /** The version of an installation: the first line of its version.txt. */
    public static String getVersion(String dir) throws IOException {
        try (Stream<String> lines = Files.lines(new File(dir, "version.txt").toPath())) {
            return lines.findFirst().orElse("").trim();
        }
    }

    /** The package folders of an installation, by name. */
    public static List<File> getListOfPackages(File isDir) {
        File[] dirs = new File(isDir, "packages").listFiles(File::isDirectory);
        List<File> packages = dirs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(dirs));
        packages.sort(null);
        return packages;
    }

    /** The names in the "packages" list of an exception packages file (the XML form). */
    public static List<String> getExceptionPackages(File file) throws IOException {
        String[] names = new IDataXMLCoder().readFromFile(file).getStringArray("packages");
        return names == null ? new ArrayList<>() : Arrays.asList(names);
    }

    /** The .ndf files under the folder, at any depth; none when it is missing. */
    public static List<File> getNdfFilesRecursively(File dir) throws IOException {
        return getFilesRecursively(dir, ".ndf");
    }

    /** The files under the folder whose names end with the suffix, at any depth, by path; none when it is missing. */
    static List<File> getFilesRecursively(File dir, String suffix) throws IOException {
        if (!dir.isDirectory()) {
            return new ArrayList<>();
        }
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            return paths.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(suffix)).map(Path::toFile).sorted()
                    .collect(Collectors.toList());
        }
    }

    public static Properties loadWattProperties(File file) throws MigrationException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            throw new MigrationException(e);
        }
        return props;
    }

    /** Writes the settings sorted by name, as the server writes server.cnf. */
    public static void saveWattProperties(File file, Properties props) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            new SortedPropertiesWriter(props).store(out, null);
        }
    }

    /** The file's path under base, with "/" between the names. */
    public static String getRelativeFileName(File base, File file) {
        return base.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString()
                .replace(File.separatorChar, '/');
    }

    /** A reader of standard input, for the prompts of the database tools. */
    public static BufferedReader getBufferedReader() {
        return new BufferedReader(new InputStreamReader(System.in));
    }

    public static String promptForAllOrNoneOrIndividual(String prompt) throws IOException {
        return prompt(prompt, ALL_NONE_INDIVIDUAL, "All");
    }

    public static boolean promptForYesOrNo(String prompt) throws IOException {
        return prompt(prompt, new String[] { "yes", "no" }, "yes").equals("yes");
    }

    /** "New", "Existing" or "Choose". */
    public static String promptForNewOrExistingOrChoose(String prompt) throws IOException {
        return prompt(prompt, new String[] { "New", "Existing", "Choose" }, "New");
    }

    /** One of values for the setting; its new default when the answer is empty. */
    public static String promptForPropertySetting(String name, boolean newProp, String[] values, String oldDef,
            String newDef) throws IOException {
        return prompt(formatMessage(newProp ? "migrationNewPropertySetting" : "migrationPropertySetting", name,
                oldDef, newDef), values, newDef);
    }

    /**
     * Asks until the answer is one of the options or the start of exactly one of them (in any
     * case); an empty answer, as at the end of input, takes the default.
     */
    private static String prompt(String prompt, String[] options, String dflt) throws IOException {
        while (true) {
            String answer = Console.get(0).readLine(prompt + " " + String.join("/", options) + " [" + dflt + "]: ", null)
                    .toString().trim();
            if (answer.isEmpty()) {
                return dflt;
            }
            List<String> matches = new ArrayList<>();
            for (String option : options) {
                if (option.equalsIgnoreCase(answer)) {
                    return option;
                }
                if (option.regionMatches(true, 0, answer, 0, answer.length())) {
                    matches.add(option);
                }
            }
            if (matches.size() == 1) {
                return matches.get(0);
            }
        }
    }
}
