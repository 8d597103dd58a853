#!/bin/bash
# Starts the studio: builds it if needed, lays out an Equinox installation under run/ (plugins/,
# configuration/config.ini, workspace/) and launches the product through the Equinox launcher.
# Without a DISPLAY it runs under xvfb-run.
#
#   ./run-studio.sh [-Dname=value ...] [workbench arguments such as -clearPersistedState]
#
# -D and -X arguments (and STUDIO_VMARGS) go to the Java VM, e.g. the automatic connection that the
# studio reads on start: -Dcom.tellenia.connect.auto=true -Dcom.tellenia.connect.host=localhost
# -Dcom.tellenia.connect.port=31000 -Dcom.tellenia.connect.user=admin -Dcom.tellenia.connect.pass=...
# (also .db, .ssl, .title). The rest goes to the workbench; the window layout is kept in
# run/workspace between runs, -clearPersistedState starts from the application model again.
set -e
cd "$(dirname "$0")"
ROOT=$(pwd)
RUN=$ROOT/run
STUDIO_JAR=$ROOT/studio/target/studio-1.0.0-SNAPSHOT.jar
PRODUCT=com.tellenia.dv.gui.admin.studio.product

VMARGS=($STUDIO_VMARGS)
APPARGS=()
for a in "$@"; do
    case "$a" in
        -D*|-X*) VMARGS+=("$a") ;;
        *) APPARGS+=("$a") ;;
    esac
done

# Build and install when the installed bundle is missing or older than any source of the project
# (the studio's dependencies below come from the local repository).
INSTALLED_JAR=$HOME/.m2/repository/com/tellenia/dv/studio/1.0.0-SNAPSHOT/studio-1.0.0-SNAPSHOT.jar
if [ ! -f "$INSTALLED_JAR" ] || [ -n "$(find pom.xml core/ export/ backend/ help/ studio/ stubs/ -path '*/target' -prune -o -type f -newer "$INSTALLED_JAR" -print -quit)" ]; then
    mvn -B -q install -Dmaven.test.skip=true
fi

# Every run-time jar of the studio; bundles go to plugins/, the others are re-wrapped or are inside the studio bundle.
rm -rf "$RUN/deps" "$RUN/plugins"
mvn -B -q -f studio/pom.xml dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$RUN/deps"
mkdir -p "$RUN"
cat > "$RUN/Layout.java" <<'JAVA'
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
import java.util.stream.*;
import java.util.zip.*;

/** Lays out plugins/ and configuration/config.ini from the studio's run-time jars. */
public class Layout {
    static Path plugins;
    static final List<String> bundles = new ArrayList<>();

    public static void main(String[] a) throws IOException {
        Path deps = Path.of(a[0]), run = Path.of(a[1]);
        plugins = run.resolve("plugins");
        Files.createDirectories(plugins);
        List<Path> jars = new ArrayList<>();
        try (Stream<Path> s = Files.list(deps)) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
        for (int i = 3; i < a.length; i++) jars.add(Path.of(a[i]));
        List<Path> batik = new ArrayList<>();
        String framework = null, launcher = null;
        for (Path j : jars) {
            String n = j.getFileName().toString();
            Attributes m = manifest(j);
            if (n.startsWith("batik-") || n.startsWith("xmlgraphics-commons") || n.startsWith("xml-apis-ext")
                    || n.startsWith("commons-io") || n.startsWith("commons-logging")) {
                batik.add(j);
            } else if (n.startsWith("jakarta.annotation-api")) {
                // e4.core.di requires a bundle named javax.annotation
                m.putValue("Bundle-SymbolicName", "javax.annotation");
                rewrap(j, m, "javax.annotation.jar");
            } else if (n.startsWith("commons-jxpath")) {
                // its servlet, jsp, beanutils and jdom imports cannot be met
                m.remove(new Attributes.Name("Import-Package"));
                m.putValue("Bundle-SymbolicName", "org.apache.commons.jxpath");
                m.putValue("Bundle-ManifestVersion", "2");
                m.putValue("Bundle-Version", "1.3.0");
                m.putValue("DynamicImport-Package", "*");
                rewrap(j, m, "org.apache.commons.jxpath.jar");
            } else if (n.startsWith("slf4j-api")) {
                // providers are found through the bundle's own class loader, not a service loader mediator
                m.remove(new Attributes.Name("Require-Capability"));
                rewrap(j, m, "slf4j.api.jar");
            } else if (n.startsWith("slf4j-simple")) {
                for (String h : new String[] {"Require-Capability", "Provide-Capability", "Import-Package"})
                    m.remove(new Attributes.Name(h));
                m.putValue("Fragment-Host", "slf4j.api");
                rewrap(j, m, "slf4j.simple.jar");
            } else if (m == null || m.getValue("Bundle-SymbolicName") == null) {
                // no bundle: embedded in the studio bundle, or not needed at run time
            } else if (n.startsWith("org.eclipse.osgi-")) {
                framework = copy(j, n).toUri().toString();
            } else if (n.startsWith("org.eclipse.equinox.launcher-")) {
                launcher = copy(j, n).toString();
            } else {
                String bsn = m.getValue("Bundle-SymbolicName").split(";")[0].trim();
                String start = bsn.equals("org.eclipse.equinox.common") || bsn.equals("org.apache.felix.scr")
                        || bsn.equals("org.eclipse.equinox.event") ? "@2:start"
                        : bsn.equals("org.eclipse.core.runtime") ? "@start" : "";
                bundles.add(copy(j, n).toUri() + start);
            }
        }
        wrapBatik(batik);
        Path conf = run.resolve("configuration");
        Files.createDirectories(conf);
        String ini = "osgi.framework=" + framework + "\n"
                + "osgi.bundles=" + bundles.stream().map(b -> "reference:" + b).collect(Collectors.joining(",\\\n  ")) + "\n"
                + "osgi.bundles.defaultStartLevel=4\n"
                + "eclipse.product=" + a[2] + "\n";
        Files.writeString(conf.resolve("config.ini"), ini);
        System.out.println(launcher);
    }

    static Attributes manifest(Path j) throws IOException {
        try (JarFile f = new JarFile(j.toFile())) {
            Manifest m = f.getManifest();
            return m == null ? null : m.getMainAttributes();
        }
    }

    static Path copy(Path j, String name) throws IOException {
        return Files.copy(j, plugins.resolve(name), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The same jar with a changed manifest. */
    static void rewrap(Path j, Attributes attrs, String name) throws IOException {
        Manifest m = new Manifest();
        m.getMainAttributes().putAll(attrs);
        Path t = plugins.resolve(name);
        try (ZipFile in = new ZipFile(j.toFile()); JarOutputStream out = new JarOutputStream(Files.newOutputStream(t), m)) {
            for (ZipEntry e : Collections.list(in.entries())) {
                if (e.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) continue;
                out.putNextEntry(new ZipEntry(e.getName()));
                in.getInputStream(e).transferTo(out);
            }
        }
        bundles.add(t.toUri().toString());
    }

    /** e4.ui.css.core requires a bundle org.apache.batik.css: batik's css parser with its helpers inside. */
    static void wrapBatik(List<Path> jars) throws IOException {
        Set<String> pkgs = new TreeSet<>();
        for (Path j : jars)
            try (ZipFile z = new ZipFile(j.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (n.endsWith(".class") && n.startsWith("org/apache/") && n.contains("/"))
                        pkgs.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.'));
                }
            }
        Manifest m = new Manifest();
        Attributes at = m.getMainAttributes();
        at.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        at.putValue("Bundle-ManifestVersion", "2");
        at.putValue("Bundle-SymbolicName", "org.apache.batik.css");
        at.putValue("Bundle-Version", "1.14.0");
        at.putValue("Bundle-ClassPath", jars.stream().map(p -> p.getFileName().toString()).collect(Collectors.joining(",")));
        at.putValue("Export-Package", String.join(",", pkgs));
        at.putValue("Import-Package", "org.w3c.css.sac");
        at.putValue("DynamicImport-Package", "*");
        Path t = plugins.resolve("org.apache.batik.css.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(t), m)) {
            for (Path j : jars) {
                out.putNextEntry(new ZipEntry(j.getFileName().toString()));
                Files.copy(j, out);
            }
        }
        bundles.add(t.toUri().toString());
    }
}
JAVA
LAUNCHER=$(java "$RUN/Layout.java" "$RUN/deps" "$RUN" "$PRODUCT" "$STUDIO_JAR")
mkdir -p "$RUN/workspace"   # the studio's workspace checks write .metadata/ into it before the platform makes it

CMD=(java "${VMARGS[@]}" -jar "$LAUNCHER" -configuration "$RUN/configuration" -data "$RUN/workspace" -consoleLog -clean "${APPARGS[@]}")
if [ -z "$DISPLAY" ]; then
    command -v xvfb-run > /dev/null || { echo "No DISPLAY and no xvfb-run: apt-get install xvfb xauth" >&2; exit 1; }
    exec xvfb-run -a -s "-screen 0 1280x1024x24" "${CMD[@]}"
fi
exec "${CMD[@]}"
