/*
 * Removes each <macro name="…">body</macro> definition from the res XML files under the given
 * directory, keeping its body by name, then replaces @macro/name references with those bodies; all
 * files are scanned before any reference is replaced.
 */
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/** Debian's aapt 1 has no <macro>: inline "@macro/x" references and drop the definitions. Arg: the unpacked-AAR dir. */
public class InlineMacros {
  public static void main(String[] args) throws Exception {
    List<Path> xml;
    try (Stream<Path> s = Files.walk(Path.of(args[0]))) {
      xml = s.filter(p -> p.toString().endsWith(".xml") && p.toString().contains("/res/")).collect(Collectors.toList());
    }
    Pattern def = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    Map<String, String> macros = new HashMap<>();
    for (Path p : xml) {
      String t = Files.readString(p);
      if (!t.contains("<macro")) continue;
      Matcher m = def.matcher(t);
      while (m.find()) macros.put(m.group(1), m.group(2));
      Files.writeString(p, def.matcher(t).replaceAll(""));
    }
    Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    for (Path p : xml) {
      String t = Files.readString(p), u = t;
      while (u.contains("@macro/")) u = ref.matcher(u).replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
      if (!u.equals(t)) Files.writeString(p, u);
    }
  }
}
