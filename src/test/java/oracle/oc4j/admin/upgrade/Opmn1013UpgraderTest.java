/*
 * Tests Opmn1013Upgrader through its upgrade(args) return code, 0 for success and 1 for failure.
 * Most tests copy the classpath resource /opmn.xml into a temporary folder, upgrade it in place,
 * then parse it again with a namespace-aware DOM and walk it by tag and id with the child and
 * javaOptions helpers. One test starts the class's main in a child JVM. Another calls the JVM
 * option methods directly on a hand-built element.
 */
package oracle.oc4j.admin.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Opmn1013UpgraderTest
{
  /**
   * Namespace of the sample's elements; every lookup below goes through getElementsByTagNameNS
   * with it, so unqualified documents yield no matches.
   */
  static final String NS = "urn:example:opmn";

  /**
   * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so
   * opmn.xml and any .bak file never leak between tests.
   */
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private File sample()
    throws Exception
  {
    File file = new File(_tmp.getRoot(), "opmn.xml");
    try (InputStream in = getClass().getResourceAsStream("/opmn.xml"))
    {
      // REPLACE_EXISTING lets sample be called again in the same test without failing on the
      // existing copy.
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return file;
  }

  private File write(String name, String xml)
    throws Exception
  {
    File file = new File(_tmp.getRoot(), name);
    Files.write(file.toPath(), xml.getBytes("UTF-8"));
    return file;
  }

  private static int run(String... args)
  {
    return new Opmn1013Upgrader().upgrade(args);
  }

  private static Document read(File file)
    throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required, or getElementsByTagNameNS would match nothing in the parsed
    // file.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(file);
  }

  /** The first child element of parent with the given tag and id. */
  private static Element child(Element parent, String tag, String id)
  {
    // This searches all descendants, so the parent check below keeps only direct children; with no
    // match the method returns null and callers chaining on it throw.
    NodeList nodes = parent.getElementsByTagNameNS(NS, tag);
    for (int i=0; i<nodes.getLength(); ++i)
    {
      Element e = (Element) nodes.item(i);
      if (e.getParentNode() == parent && id.equals(e.getAttribute("id")))
      {
        return e;
      }
    }
    return null;
  }

  private static String javaOptions(Element proc)
  {
    // Takes the first module-data anywhere under proc, then descends through start-parameters to
    // the java-options value.
    Element moddata = (Element) proc.getElementsByTagNameNS(NS, "module-data").item(0);
    Element cat = child(moddata, "category", "start-parameters");
    return child(cat, "data", "java-options").getAttribute("value");
  }

  @Test
  public void helpAndBadArguments()
  {
    assertEquals(0, run("-help"));
    assertEquals(1, run());
    // An unknown argument fails the run even when -help is also given.
    assertEquals(1, run("-help", "-bogus"));
  }

  @Test
  public void upgradesSampleInPlace()
    throws Exception
  {
    File file = sample();
    assertEquals(0, run("-file", file.getPath()));

    Element ias = (Element) read(file).getElementsByTagNameNS(NS, "ias-instance").item(0);
    Element group = child(ias, "ias-component", "default_group");
    assertEquals(null, child(ias, "ias-component", "OC4J"));
    // home stays in the group and keeps its own rmis port.
    Element home = child(group, "process-type", "home");
    assertEquals("12901-13000", child(home, "port", "rmis").getAttribute("range"));
    assertEquals("-server -Djava.awt.headless=true -XX:MaxPermSize=128M -Xms512M -Xmx1024M -XX:AppendRatio=3",
                 javaOptions(home));
    // app1 moves to its own component, in the file's namespace, with a new rmis port before its
    // process-set and a new module-data.
    assertEquals(null, child(group, "process-type", "app1"));
    Element app1 = child(child(ias, "ias-component", "app1"), "process-type", "app1");
    Element rmis = child(app1, "port", "rmis");
    assertEquals("12701-12800", rmis.getAttribute("range"));
    Element procset = child(app1, "process-set", "default_group");
    // compareDocumentPosition returns a bitmask; the FOLLOWING bit means the process-set comes
    // after the rmis port in document order.
    assertTrue(0 != (rmis.compareDocumentPosition(procset) & Node.DOCUMENT_POSITION_FOLLOWING));
    assertEquals("-XX:MaxPermSize=128M -Xms512M -Xmx1024M -XX:AppendRatio=3", javaOptions(app1));
    // Checks the raw bytes: a port created in the file's own namespace is written without its own
    // xmlns declaration.
    assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<port xmlns"));
  }

  @Test
  public void mainRemovesBackupOnExit()
    throws Exception
  {
    File file = sample();
    // Uses the current JVM and classpath so the child process runs the same classes; waitFor
    // returns main's exit status.
    Process p = new ProcessBuilder(
      new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", System.getProperty("java.class.path"),
      Opmn1013Upgrader.class.getName(), "-file", file.getPath()).inheritIO().start();
    assertEquals(0, p.waitFor());
    assertFalse(new File(file.getPath() + ".bak").exists());
    assertEquals(3, read(file).getElementsByTagNameNS(NS, "ias-component").getLength());
  }

  @Test
  public void keepBackupKeepsOriginalBytes()
    throws Exception
  {
    File file = sample();
    byte[] original = Files.readAllBytes(file.toPath());
    assertEquals(0, run("-file", file.getPath(), "-keepbackup"));
    assertArrayEquals(original, Files.readAllBytes(new File(file.getPath() + ".bak").toPath()));

    // A backup that cannot be written fails the upgrade and leaves no file open.
    File other = write("other.xml", new String(original, "UTF-8"));
    // A directory at the backup path makes writing the backup fail.
    assertTrue(new File(other.getPath() + ".bak").mkdir());
    // Each entry is an open descriptor of this JVM, so equal counts before and after the failing
    // run show no stream was left open.
    File fds = new File("/proc/self/fd");
    int open = fds.list().length;
    assertEquals(1, run("-file", other.getPath()));
    assertEquals(open, fds.list().length);
  }

  @Test
  public void rmisPortsRangeIsUsed()
    throws Exception
  {
    File file = sample();
    assertEquals(0, run("-rmisports", "20001-20100", "-file", file.getPath()));
    // The third process-type in document order after the upgrade.
    Element app1 = (Element) read(file).getElementsByTagNameNS(NS, "process-type").item(2);
    assertEquals("20001-20100", child(app1, "port", "rmis").getAttribute("range"));
  }

  @Test
  public void debugPrintsStackTrace()
    throws Exception
  {
    File file = write("bad.xml", "<opmn><process-manager>");
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buf, true));
    try
    {
      assertEquals(1, run("-file", file.getPath()));
      // The buffer accumulates, so this shows that a failure without -debug prints nothing and the
      // later check sees only the -debug run's trace.
      assertEquals("", buf.toString());
      assertEquals(1, run("-debug", "-file", file.getPath()));
    }
    finally
    {
      System.setErr(err);
    }
    assertTrue(buf.toString().contains("SAXParseException"));
  }

  @Test
  public void otherFilesAreLeftUnchanged()
    throws Exception
  {
    String head = "<opmn><process-manager><ias-instance>";
    String tail = "</ias-instance></process-manager></opmn>";
    String oc4j = "<process-type id='home' module-id='OC4J'/>";
    String ohs  = "<ias-component id='OHS'><process-type module-id='OHS'/></ias-component>";
    // Each document must come back byte for byte and without a backup: the first has only an OHS
    // process, the second an OC4J component beside an empty one, the third an OC4J process inside
    // another component.
    String[] files = {
      head + ohs + tail,
      head + "<ias-component id='OC4J'>" + oc4j + "</ias-component><ias-component id='X'/>" + tail,
      head + "<ias-component id='grp'>" + oc4j + "</ias-component>" + ohs + tail,
    };
    for (int i=0; i<files.length; ++i)
    {
      File file = write("other" + i + ".xml", files[i]);
      assertEquals(0, run("-file", file.getPath()));
      assertEquals(files[i], new String(Files.readAllBytes(file.toPath()), "UTF-8"));
      assertFalse(new File(file.getPath() + ".bak").exists());
    }
  }

  @Test
  public void badInputFails()
    throws Exception
  {
    // Covers a -file with no value, a missing file, a directory, truncated XML, the wrong root,
    // and a missing ias-instance or process-manager; the message argument names the failing input.
    assertEquals(1, run("-file"));
    assertEquals(1, run("-file", new File(_tmp.getRoot(), "missing.xml").getPath()));
    assertEquals(1, run("-file", _tmp.getRoot().getPath()));
    String[] files = {
      "<opmn><process-manager>",
      "<opmnx><process-manager><ias-instance/></process-manager></opmnx>",
      "<opmn><ias-instance/></opmn>",
      "<opmn><process-manager/></opmn>",
    };
    for (int i=0; i<files.length; ++i)
    {
      assertEquals(files[i], 1, run("-file", write("bad" + i + ".xml", files[i]).getPath()));
    }
  }

  @Test
  public void jvmOptionsReplaceTheirOwnKind()
    throws Exception
  {
    // A plain, non-namespace-aware document isolates the option methods from file handling.
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element proc = doc.createElement("process-type");
    doc.appendChild(proc);
    Opmn1013Upgrader upgrader = new Opmn1013Upgrader();
    assertEquals(null, upgrader.getJVMOptions(proc));
    // Trace: -classpath b.jar replaces -cp a.jar, -Dx=3 replaces -Dx=1 while -Dxy=2 stays because
    // only the same property name matches, and -Xss, -XX:NewSize and -verbose each replace their
    // own kind. Replacements are appended at the end in the order they were added.
    upgrader.setJVMOptions(proc, "-cp a.jar -Dx=1 -Dxy=2 -Xss1M -XX:NewSize=1M -verbose:gc");
    upgrader.addJVMOption(proc, "-classpath b.jar");
    upgrader.addJVMOption(proc, "-Dx=3");
    upgrader.addJVMOption(proc, "-Xss2M");
    upgrader.addJVMOption(proc, "-XX:NewSize=2M");
    upgrader.addJVMOption(proc, "-verbose:class");
    assertEquals("-Dxy=2 -classpath b.jar -Dx=3 -Xss2M -XX:NewSize=2M -verbose:class",
                 upgrader.getJVMOptions(proc));
  }
}
