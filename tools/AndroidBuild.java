// Android build step, run by Maven before compiling (exec-maven-plugin, `java tools/AndroidBuild.java <basedir>`):
// puts the AAR libraries' classes on the class paths, merges their resources with the app's through
// Debian's aapt, writes the R classes and the resource configuration that Robolectric reads.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * All methods are static and share two maps, so main's order matters: loadFramework must fill
 * framework and collectMacros must fill macros before any rewrite runs. With framework empty,
 * known returns false for everything and every android: attribute would be stripped.
 */
public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "io.briravel.app";
    static final String EXTRA_PACKAGES = "app.browser:io.briravel.base_android";
    /**
     * Keys are resource types such as attr, color or dimen, and values are the entry names under
     * that type.
     */
    static final Map<String, Set<String>> framework = new HashMap<>();
    /**
     * Holds each macro name with its trimmed body, collected from all library resource files. A
     * name declared twice keeps the last one read.
     */
    static final Map<String, String> macros = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target");
        // aar/test holds every AAR and aar/main a subset. An AAR found only in test has its
        // classes copied to test-classes and adds no resources or R class.
        Set<String> mainAars = list(target.resolve("aar/main")).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> resDirs = new ArrayList<>();
        Set<String> libraryPackages = new TreeSet<>();
        for (Path aar : list(target.resolve("aar/test"))) {
            boolean main = mainAars.contains(aar.getFileName().toString());
            Path dir = target.resolve("aar/x/" + aar.getFileName());
            // An AAR already unpacked by an earlier run is neither unpacked nor copied into the
            // class directories again.
            if (!Files.exists(dir)) {
                unzip(aar, dir);
                Path classes = target.resolve(main ? "classes" : "test-classes");
                // list gives an empty list when libs is absent. classes.jar is checked for
                // existence like the other jars before unpacking.
                List<Path> jars = new ArrayList<>(list(dir.resolve("libs")));
                jars.add(dir.resolve("classes.jar"));
                for (Path jar : jars) if (Files.exists(jar)) unzip(jar, classes);
            }
            if (!main) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) resDirs.add(res);
            Path rTxt = dir.resolve("R.txt");
            // Only libraries with a non-empty R.txt have their manifest package recorded, and
            // writeRClasses gives each of them an R.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(dir.resolve("AndroidManifest.xml")));
                if (m.find()) libraryPackages.add(m.group(1));
            }
        }
        loadFramework();
        // Macros are gathered from every library file before any file is rewritten, because
        // rewriteFile substitutes @macro references that may point into another library.
        for (Path res : resDirs) for (Path f : walk(res)) collectMacros(read(f));
        // aapt v1 gives the leftmost -S directory precedence, so the app's res comes first.
        // --auto-add-overlay lets the library directories added later bring in new resources. -m
        // writes R.java under package folders in the -J directory.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", EXTRA_PACKAGES, "-S", base.resolve("src/main/res").toString()));
        Path rewritten = target.resolve("aar/res");
        for (Path res : resDirs) {
            // Each library's rewritten copy goes into a folder named after its unpacked AAR
            // directory, and that folder becomes one more -S argument.
            Path out = rewritten.resolve(res.getParent().getFileName().toString());
            for (Path f : walk(res)) {
                Path dest = out.resolve(res.relativize(f).toString());
                Files.createDirectories(dest.getParent());
                if (f.toString().endsWith(".xml")) {
                    // Files in values* folders get the full rewrite. Other XML only turns id
                    // references into declarations, so "@id/title" becomes "@+id/title", before
                    // rewriteFile runs.
                    boolean values = f.getParent().getFileName().toString().startsWith("values");
                    Files.writeString(dest, values ? rewriteValues(read(f)) : rewriteFile(read(f).replace("\"@id/", "\"@+id/")));
                } else {
                    Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            cmd.add("-S");
            cmd.add(out.toString());
        }
        // The -J output directory has to exist before aapt writes into it.
        Files.createDirectories(target.resolve("generated-sources/r"));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before writeRClasses reads the R.java that aapt should
        // have produced.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        writeRClasses(target.resolve("generated-sources/r"), libraryPackages);
        // The file lands in test-classes so that it is on the test class path at
        // com/android/tools/test_config.properties. The resource apk written by aapt is what
        // carries the merged library resources.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_resources=" + base.resolve("src/main/res") + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** The app's R classes become extendable, and each library package gets an R whose classes extend them. */
    static void writeRClasses(Path dir, Set<String> libraryPackages) throws IOException {
        // Expects aapt's -m output at the app package's folder. Removing final from the nested
        // classes lets the library R classes extend them, so a field read through a library's R
        // resolves to the app's inherited static field.
        Path appR = dir.resolve(APP_PACKAGE.replace('.', '/') + "/R.java");
        String r = read(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        List<String> types = new ArrayList<>();
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
        while (m.find()) types.add(m.group(1));
        // Packages that aapt already generated an R for through --extra-packages, and the app
        // package itself, are skipped so their R.java is not overwritten.
        Set<String> own = new HashSet<>(Arrays.asList(EXTRA_PACKAGES.split(":")));
        own.add(APP_PACKAGE);
        for (String pkg : libraryPackages) {
            if (own.contains(pkg)) continue;
            StringBuilder sb = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            // For a library package this writes, for example, "public static class string extends
            // io.briravel.app.R.string {}", with one line for each nested class found in the app's
            // R.
            for (String t : types) sb.append("  public static class ").append(t).append(" extends ").append(APP_PACKAGE).append(".R.").append(t).append(" {}\n");
            Path out = dir.resolve(pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.append("}\n").toString());
        }
    }

    /** Names of the resources that the API 29 framework table holds, by type. */
    static void loadFramework() throws Exception {
        // stderr is merged into stdout so the pipe is fully read. A line like "spec resource
        // 0x01010000 android:attr/theme:" adds theme under attr.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x\\w+ android:(\\w+)/([\\w.]+):");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) framework.computeIfAbsent(m.group(1), k -> new HashSet<>()).add(m.group(2));
            }
        }
        p.waitFor();
    }

    static boolean known(String type, String name) {
        // A type absent from the table counts as unknown.
        return framework.getOrDefault(type, Set.of()).contains(name);
    }

    static void collectMacros(String xml) {
        // Only macros whose body contains no '<' are matched.
        Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(xml);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }

    /** Rewrites what aapt v1 cannot read in a values file. */
    static String rewriteValues(String xml) {
        // Macro definitions are dropped because aapt v1 rejects them, and their bodies were
        // already collected into macros.
        xml = xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        // Both forms, <id name="x"/> and <id name="x"></id>, become <item type="id" name="x"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>");
        // A dimen ending in a percent sign, such as 50%, becomes a fraction-format item holding
        // the same text.
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        xml = replace(xml, Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL), AndroidBuild::rewriteStyleable);
        // Style items setting a framework attribute missing from the table are removed. group(1)
        // is set for the form with a body and group(2) for the self-closing form.
        xml = replace(xml, Pattern.compile("<item name=\"android:([\\w]+)\"[^>]*>[^<]*</item>|<item name=\"android:([\\w]+)\"[^>]*/>"),
                m -> known("attr", m.group(1) != null ? m.group(1) : m.group(2)) ? m.group() : "");
        return rewriteFile(xml);
    }

    /**
     * Works within one declare-styleable block. A repeated attr name keeps only its first
     * occurrence, and non-android attrs are kept whole with their format and children.
     * android:lStar is always replaced by a local float attr named android_lStar. Other android:
     * attrs are kept as bare references when known and dropped otherwise.
     */
    static String rewriteStyleable(Matcher block) {
        Set<String> seen = new HashSet<>();
        return replace(block.group(), Pattern.compile("<attr\\s[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL), m -> {
            String name = m.group(1);
            if (!seen.add(name)) return "";
            if (!name.startsWith("android:")) return m.group();
            String attr = name.substring(8);
            if (attr.equals("lStar")) return "<attr name=\"android_lStar\" format=\"float\"/>";
            return known("attr", attr) ? "<attr name=\"" + name + "\"/>" : "";
        });
    }

    /** Rewrites references and attributes that the API 29 framework or aapt v1 does not know. */
    static String rewriteFile(String xml) {
        // Macro references are swapped for their literal text before the checks below run.
        for (Map.Entry<String, String> e : macros.entrySet()) xml = xml.replace("@macro/" + e.getKey(), e.getValue());
        // Removes each android: XML attribute, together with its leading whitespace, whose name is
        // not a known framework attr.
        xml = replace(xml, Pattern.compile("\\s(android:(\\w+))=\"[^\"]*\""), m -> known("attr", m.group(2)) ? m.group() : "");
        // Matches references such as @android:color/x or ?android:y. With no type given, the type
        // is attr. An unknown color becomes mid grey and an unknown dimen becomes 0dp. Any other
        // unknown reference is left as is.
        return replace(xml, Pattern.compile("([@?])android:(?:(\\w+)/)?([\\w.]+)"), m -> {
            String type = m.group(2) == null ? "attr" : m.group(2);
            if (known(type, m.group(3))) return m.group();
            return switch (type) {
                case "color" -> "#808080";
                case "dimen" -> "0dp";
                default -> m.group();
            };
        });
    }

    /**
     * quoteReplacement keeps any $ or \ in the returned text literal instead of treating it as a
     * group reference.
     */
    static String replace(String s, Pattern p, java.util.function.Function<Matcher, String> f) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
        return m.appendTail(sb).toString();
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // Sorting fixes the order, which decides both the order of -S arguments and which unpacked
        // file is written last.
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static List<Path> walk(Path dir) throws IOException {
        // Only regular files are returned, sorted by path.
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    static String read(Path f) throws IOException {
        return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
    }

    /**
     * Skips directories, module-info.class and every META-INF entry except .kotlin_module files
     * and META-INF/services registrations. Existing files are overwritten, so when two jars hold
     * the same path, the one unpacked later wins.
     */
    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory() || name.endsWith("module-info.class") || name.startsWith("META-INF/") && !name.endsWith(".kotlin_module") && !name.startsWith("META-INF/services/")) continue;
                Path dest = out.resolve(name);
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
