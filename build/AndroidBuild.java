/*
 * The Android part of the Maven build, run by maven-antrun-plugin before the compilers:
 * unpacks the AARs that maven-dependency-plugin copied (their classes onto the class path),
 * merges their manifests into the app's, compiles the resources with Debian's aapt (R classes and
 * target/android/resources.ap_) and tells Robolectric where all of it lies.
 *
 * java build/AndroidBuild.java <basedir> <out> <classesDir> <testClassesDir>
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidBuild {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "il.co.dalrevik.driver";
    /** Committed R classes stay as they are; aapt's copies of them are dropped. */
    static final String[] COMMITTED_R = {"il/co/dalrevik/driver/R.java", "androidx/drawerlayout/R.java"};
    /** Framework attributes newer than the API 29 framework-res that the AARs name, at their real ids. */
    static final String[][] NEW_ATTRS = {
        {"lStar", "float", "0x01010647"},
        {"windowSplashScreenBackground", "color", "0x0101062c"},
        {"windowSplashScreenAnimatedIcon", "reference", "0x0101062d"},
        {"windowSplashScreenAnimationDuration", "integer", "0x0101062e"},
        {"windowSplashScreenBrandingImage", "reference", "0x0101062f"},
        {"windowSplashScreenIconBackgroundColor", "color", "0x01010630"},
    };

    public static void main(String[] a) throws Exception {
        Path base = Paths.get(a[0]), out = Paths.get(a[1]);
        Path classes = Paths.get(a[2]), testClasses = Paths.get(a[3]);
        List<Path> libs = unpack(out.resolve("aar"), out.resolve("aar-x"), classes);
        unpack(out.resolve("test-aar"), out.resolve("test-aar-x"), testClasses);

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", mergeManifest(base.resolve("src/main/AndroidManifest.xml"), libs, out).toString(),
            "-I", FRAMEWORK, "-I", frameworkExtras(out).toString(),
            "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            if (Files.isDirectory(res)) {
                cmd.add("-S");
                cmd.add(copyRes(res, out.resolve("res").resolve(lib.getFileName())).toString());
            }
            Path rtxt = lib.resolve("R.txt");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) packages.add(packageOf(lib.resolve("AndroidManifest.xml")));
        }
        Path r = out.resolve("r");
        deleteTree(r);
        Files.createDirectories(r);
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", r.toString(),
            "-F", out.resolve("resources.ap_").toString()));
        run(cmd);
        for (String c : COMMITTED_R) Files.deleteIfExists(r.resolve(c));

        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + out.resolve("AndroidManifest.xml").toAbsolutePath()
            + "\nandroid_resource_apk=" + out.resolve("resources.ap_").toAbsolutePath()
            + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Unzips each AAR under [from] into [to], and its jars' classes into [classes]. */
    static List<Path> unpack(Path from, Path to, Path classes) throws IOException {
        List<Path> done = new ArrayList<>();
        if (!Files.isDirectory(from)) return done;
        List<Path> aars;
        try (Stream<Path> s = Files.walk(from)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            Path dir = to.resolve(aar.getFileName().toString().replace(".aar", ""));
            done.add(dir);
            // Unpacked by an earlier build, after the AAR was copied (target/ is cleaned as a whole)
            if (Files.isDirectory(dir) && Files.getLastModifiedTime(dir).compareTo(Files.getLastModifiedTime(aar)) > 0) continue;
            unzip(aar, dir, n -> true);
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()))
                    unzip(jar, classes, n -> !n.equals("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class"));
            }
        }
        return done;
    }

    static void unzip(Path zip, Path to, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path p = to.resolve(e.getName()).normalize();
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** A copy of an AAR's res that aapt 1 reads: `<id name="x"/>` becomes `<item name="x" type="id"/>`. */
    static Path copyRes(Path res, Path to) throws IOException {
        Pattern id = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path q = to.resolve(res.relativize(p).toString());
                Files.createDirectories(q.getParent());
                if (p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
                    Files.writeString(q, id.matcher(Files.readString(p)).replaceAll("<item name=\"$1\" type=\"id\"/>"));
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to;
    }

    /** A tiny package "android" holding the newer framework attributes, for aapt's second -I. */
    static Path frameworkExtras(Path out) throws Exception {
        Path dir = out.resolve("framework-extras"), apk = out.resolve("framework-extras.apk");
        Path values = dir.resolve("res/values");
        Files.createDirectories(values);
        StringBuilder attrs = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        for (String[] x : NEW_ATTRS) {
            attrs.append("  <attr name=\"").append(x[0]).append("\" format=\"").append(x[1]).append("\"/>\n");
            pub.append("  <public type=\"attr\" name=\"").append(x[0]).append("\" id=\"").append(x[2]).append("\"/>\n");
        }
        Files.writeString(values.resolve("attrs.xml"), attrs.append("</resources>\n"));
        Files.writeString(values.resolve("public.xml"), pub.append("</resources>\n"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
            "<manifest xmlns:android=\"" + ANDROID + "\" package=\"android\"/>\n");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
            "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static String packageOf(Path manifest) throws Exception {
        return read(manifest).getDocumentElement().getAttribute("package");
    }

    /**
     * The app's manifest with the AARs' permissions and application components added (those of one
     * name merged), ${applicationId} filled in and tools:* dropped.
     */
    static Path mergeManifest(Path app, List<Path> libs, Path out) throws Exception {
        Document doc = read(app);
        Element root = doc.getDocumentElement();
        Element application = (Element) root.getElementsByTagName("application").item(0);
        for (Path lib : libs) {
            Path m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Element libRoot = read(m).getDocumentElement();
            for (Element e : children(libRoot))
                if (e.getTagName().startsWith("uses-permission") || e.getTagName().equals("permission"))
                    addOrMerge(doc, root, e);
            for (Element la : children(libRoot))
                if (la.getTagName().equals("application"))
                    for (Element e : children(la)) addOrMerge(doc, application, e);
        }
        clean(root, root.getAttribute("package"));
        Path merged = out.resolve("AndroidManifest.xml");
        Files.createDirectories(out);
        TransformerFactory.newInstance().newTransformer()
            .transform(new DOMSource(doc), new StreamResult(merged.toFile()));
        return merged;
    }

    static void addOrMerge(Document doc, Element parent, Element e) {
        if ("remove".equals(e.getAttributeNS(TOOLS, "node"))) return;
        String name = e.getAttributeNS(ANDROID, "name");
        for (Element have : children(parent)) {
            if (have.getTagName().equals(e.getTagName()) && have.getAttributeNS(ANDROID, "name").equals(name)) {
                for (Element c : children(e)) addOrMerge(doc, have, c);
                return;
            }
        }
        parent.appendChild(doc.importNode(e, true));
    }

    static void clean(Element e, String pkg) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr at = (Attr) attrs.item(i);
            if (TOOLS.equals(at.getNamespaceURI()) || at.getName().equals("xmlns:tools")) e.removeAttributeNode(at);
            else at.setValue(at.getValue().replace("${applicationId}", pkg));
        }
        for (Element c : children(e)) clean(c, pkg);
    }

    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) l.add((Element) n);
        return l;
    }

    static Document read(Path p) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(p.toFile());
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
