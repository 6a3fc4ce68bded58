/*
 * Upgrades an OPMN configuration XML file in place. upgrade() runs three steps in order:
 * parseParams fills the option fields, checkFile validates the path and derives the backup name,
 * and doUpgrade does the DOM rewrite. doUpgrade loads the document into _xmldoc, _xmlns and
 * _iasnode, finds the single ias-component made up of OC4J process-types, and renames it. It then
 * gives each process-type an rmis port and extra JVM options, and moves every process-type except
 * home into its own new ias-component. The original is copied to a .bak file before being
 * overwritten; the copy is deleted at JVM exit unless -keepbackup was given.
 */
package oracle.oc4j.admin.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Opmn1013Upgrader
{
  boolean     _debug        = false;
  String      _fileName     = null;
  String      _bakFileName  = null;
  boolean     _help         = false;
  boolean     _keepBackup   = false;
  /**
   * Port range from -rmisports; null means addRMISPort falls back to 12701-12800.
   */
  String      _rmisports    = null;
  XMLDocument _xmldoc       = null;
  /**
   * Namespace URI of the root element, passed to every createElementNS call so that inserted
   * elements share the document's namespace.
   */
  String      _xmlns        = null;
  /**
   * The ias-instance element found by readXml; the search root for groups and the parent of the
   * new ias-components.
   */
  Element     _iasnode      = null;
  /**
   * Values returned by parseComponentType; only OpmnCompOc4jGroup is ever compared against.
   */
  static final String OpmnCompOc4jGroup = "Oc4jGroup";
  static final String OpmnCompOther     = "Other";


  /******************************************************************************
   * public methods
   ******************************************************************************/
  public int upgrade(String args[])
  {
    // Each step returns 0 for success or 1 for failure, and the first failure ends the run with
    // that code; -help short-circuits after parsing, with code 0.
    int result;
    result = parseParams(args);
    if (0 != result)
    {
      // error when parsing parameters.
      return result;
    }
    else if (_help)
    {
      // need to print out usage only.
      printUsage();
      return 0;
    }
    result = checkFile();
    if (0 != result)
    {
      // error filename specified, do nothing.
      return result;
    }
    // now upgrade.
    return doUpgrade();
  }


  /******************************************************************************
   * command line parsing
   ******************************************************************************/
  private int parseParams(String args[])
  {
    // Running with no arguments prints usage and counts as an error, so main exits with 1.
    if (args.length == 0)
    {
      printUsage();
      return 1;
    }
    // Arrays.asList is fixed-size, so it is copied into an ArrayList to let nextArg remove items
    // from the front.
    List  arg = new ArrayList(Arrays.asList(args));
    while (!arg.isEmpty())
    {
      // The loop condition guarantees a remaining item, so this call never takes the null branch.
      String param = nextArg(arg, null);
      if (param.equalsIgnoreCase("-help"))
      {
        _help = true;
      }
      else if (param.equalsIgnoreCase("-debug"))
      {
        _debug = true;
      }
      else if (param.equalsIgnoreCase("-file"))
      {
        // When -file is the last argument, nextArg prints the message and returns null; _fileName
        // then stays null and checkFile rejects the run.
        _fileName = nextArg(arg, "missing filename for -file");
      }
      else if (param.equalsIgnoreCase("-keepbackup"))
      {
        _keepBackup = true;
      }
      else if (param.equalsIgnoreCase("-rmisports"))
      {
        // A missing range value leaves _rmisports null, which later selects the default range.
        _rmisports = nextArg(arg, "missing rmis port range");
      }
      else
      {
        // Any unrecognised token aborts parsing with code 1, so options after it are never read.
        System.out.println("invalid argument: " + param);
        return 1;
      }
    } // while
    return 0;
  }

  /**
   * Pops and returns the first remaining argument; on an empty list it prints nullError and
   * returns null.
   */
  private String nextArg(List arg, String nullError)
  {
    if (null != arg && !arg.isEmpty())
    {
      return (String) arg.remove(0);
    }
    else
    {
      System.out.println(nullError);
      return null;
    }
  }

  private void printUsage()
  {
    System.out.println(
      "This utility upgrades opmn.xml from 10.1.3.0 to 10.1.3.1, two changes\n" +
      "are made to opmn.xml: \n" +
      " 1) change the id of ias-component that holds oc4j instances\n" +
      "    from 'OC4J' to 'default_group'.\n" +
      " 2) for each oc4j instance except home, create an ias-component\n" +
      "    for it with same id.\n" +
      " 3) for each oc4j instance, add the following JVM options:\n" +
      "    -XX:MaxPermSize=128M -Xms512M -Xmx1024M -XX:AppendRatio=3\n" +
      "Usage: java -cp ... oracle.oc4j.admin.upgrade.Opmn1013Upgrader [OTPIONS]\n" +
      " -help - print usage.\n" +
      " -debug - output debug message.\n" +
      " -keepbackup - keep backup copy if succeed.\n" +
      " -rmisports <port range> - specify rmis port range, default is 12701-12800.\n" +
      " -file <opmn filename> - specified opmn.xml filename including path.");
  }


  /******************************************************************************
   * file operations
   ******************************************************************************/
  private int checkFile()
  {
    // Rejects a missing name, a path that does not exist, or a directory, each with code 1.
    if (null == _fileName)
    {
      System.out.println("filename was not specified.");
      return 1;
    }
    File file = new File(_fileName);
    if (!file.exists() || file.isDirectory())
    {
      System.out.println("invalid filename: " + _fileName);
      return 1;
    }
    // The backup sits beside the original, e.g. /conf/opmn.xml gets /conf/opmn.xml.bak.
    _bakFileName = _fileName + ".bak";
    return 0;
  }

  /**
   * Streams the file in 8192-byte chunks. An IOException on closing the input is swallowed, while
   * one on closing the output propagates to backupFile.
   */
  private void copyFile(String sourceName, String targetName)
    throws IOException
  {
    FileInputStream input = null;
    FileOutputStream output = null;
    int len;
    byte[] buf=new byte[8192];
    try
    {
      input = new FileInputStream(sourceName);
      output = new FileOutputStream(targetName);
      while ((len = input.read(buf)) !=-1)
      {
        output.write(buf, 0, len);
      }
    }
    finally
    {
      if (null != input)
      {
        try { input.close(); } catch (IOException ioe) { }
      }
      if (null != output)
      {
        output.close();
      }
    }
  }


  /******************************************************************************
   * upgrade
   ******************************************************************************/
  private int doUpgrade()
  {
    // Clears the document state so that repeated upgrade calls on one instance never see a
    // previous parse.
    reset();
    if (!readXml())
    {
      // fatal error, no need to continue.
      return 1;
    }
    Element group[] = getOC4JGroups(_iasnode);
    // Finding several candidate groups, or none, is not treated as an error: the run returns 0
    // without writing or backing up anything.
    if (group.length > 1)
    {
      System.out.println("opmn.xml contains more than 1 oc4j groups, it's not a 10.1.3.0 opmn.xml.");
      return 0;
    }
    else if (0 == group.length)
    {
      System.out.println("opmn.xml doesn't contain oc4j group, no change need to be made.");
      return 0;
    }
    // DOM getAttribute yields an empty string for a missing id, so a group without an id also
    // fails this check and the file is left unchanged.
    if (!group[0].getAttribute("id").equals("OC4J"))
    {
      System.out.println("ias-component 'OC4J' not found, it's not a 10.1.3.0 opmn.xml.");
      return 0;
    }
    group[0].setAttribute("id", "default_group");
    // create ias-component for each oc4j instance, remove the old entry.
    Element proc[] = getOc4jProcs(group[0]);
    // getChildElements returns a snapshot array, so moving process-types out of the group inside
    // this loop does not skip entries. The port and JVM options are added before the move, so they
    // travel with the element, home included.
    for (int i=0; i<proc.length; ++i)
    {
      // add rmi ports
      addRMISPort(proc[i], _xmlns);
      // add jvm options
      addJVMOptions(proc[i]);
      // ias-component
      addOc4jGroup(_iasnode, group[0], proc[i], _xmlns);
    }
    // The backup is taken only after the in-memory edit has succeeded and before the original is
    // truncated; if it fails, the file on disk is untouched.
    if (!backupFile())
    {
      return 1;
    }
    // On a write failure the method returns before removeBackupFile, so the .bak copy survives
    // alongside the partially written file.
    if (!storeXml())
    {
      return 1;
    }
    if (!_keepBackup)
    {
      // deleteOnExit removes the backup only when the JVM terminates, for example through
      // System.exit in main.
      removeBackupFile();
    }
    return 0;
  }

  private void reset()
  {
    _xmldoc  = null;
    _xmlns   = null;
    _iasnode = null;
  }

  /**
   * The root element must be named opmn, and the first process-manager and then its first
   * ias-instance child must exist. Any parse or I/O exception is reported as an invalid file, with
   * a stack trace only in debug mode.
   */
  private boolean readXml()
  {
    FileInputStream instream = null;
    try
    {
      instream = new FileInputStream(_fileName);
      DOMParser parser = newParser();
      parser.parse(instream);
      _xmldoc = parser.getDocument();
      String tagname = _xmldoc.getDocumentElement().getNodeName();
      if (!"opmn".equals(tagname))
      {
        System.out.println("invalid opmn.xml, top level tag is <" +tagname +">");
        return false;
      }

      // load ias-instance.
      _xmlns = _xmldoc.getDocumentElement().getNamespaceURI();
      Element procman = getChildElement(_xmldoc.getDocumentElement(), "process-manager");
      if (null == procman)
      {
        System.out.println("invalid opmn.xml, <process-manager> not found");
        return false;
      }
      _iasnode = getChildElement(procman, "ias-instance");
      if (null == _iasnode)
      {
        System.out.println("invalid opmn.xml, <ias-instance> not found");
        return false;
      }

      return true;
    }
    catch (Exception e)
    {
      System.out.println("Invalid xml file: " +e.getMessage());
      if (_debug)
      {
        e.printStackTrace();
      }
      return false;
    }
    finally
    {
      if (null != instream)
      {
        try { instream.close(); } catch (IOException ioe) { }
      }
    }
  }

  /**
   * FileOutputStream truncates the original before the DOM is printed into it.
   */
  private boolean storeXml()
  {
    FileOutputStream outstream = null;
    try
    {
      outstream = new FileOutputStream(_fileName);
      _xmldoc.print(outstream);
      return true;
    }
    catch (Exception e)
    {
      System.out.println("write opmn.xml failed.");
      if (_debug)
      {
        e.printStackTrace();
      }
      return false;
    }
    finally
    {
      if (null != outstream)
      {
        try { outstream.close(); } catch (IOException ioe) { }
      }
    }
  }

  private boolean backupFile()
  {
    try
    {
      copyFile(_fileName, _bakFileName);
      return true;
    }
    catch (IOException ioex)
    {
      System.out.println("backup file failed.");
      return false;
    }
  }

  private void removeBackupFile()
  {
    (new File(_bakFileName)).deleteOnExit();
  }

  /**
   * Leaves an existing rmis port alone; otherwise inserts one before the first process-set child,
   * or at the end if there is none. For example, a process-type with no rmis port gets port
   * id=rmis range=12701-12800 when -rmisports was not given.
   */
  private void addRMISPort(Element opmnproc, String ns)
  {
    Element port[] = getChildElements(opmnproc, "port");
    boolean found = false;
    for (int i=0; i<port.length; ++i)
    {
      if ("rmis".equals(port[i].getAttribute("id")))
      {
        found = true;
        break;
      }
    }
    if (!found)
    {
      Element rmis = insertChildElement(opmnproc, "port", "id", "rmis", new String[] {"process-set"}, ns);
      if (null != _rmisports)
      {
        rmis.setAttribute("range", _rmisports);
      }
      else
      {
        rmis.setAttribute("range", "12701-12800");
      }
    }
  }

  /**
   * The new ias-component is appended after all existing children of ias-instance and takes the
   * process-type's id, e.g. a process-type id=app1 ends up under ias-component id=app1.
   * removeChild then appendChild moves the node rather than copying it.
   */
  private void addOc4jGroup(Element iasnode, Element group, Element proc, String ns)
  {
    // create ias-component for each oc4j instance, remove the old entry.
    String id = proc.getAttribute("id");
    // skip home.
    if (!"home".equals(id))
    {
      Element gnew = insertChildElement(iasnode, "ias-component", "id", id, null, ns);
      group.removeChild(proc);
      gnew.appendChild(proc);
    }
  }

  /**
   * Each call replaces any existing option with the same prefix, so a prior -Xmx256M becomes
   * -Xmx1024M rather than a duplicate.
   */
  private void addJVMOptions(Element opmnproc)
  {
    addJVMOption(opmnproc, "-XX:MaxPermSize=128M");
    addJVMOption(opmnproc, "-Xms512M");
    addJVMOption(opmnproc, "-Xmx1024M");
    addJVMOption(opmnproc, "-XX:AppendRatio=3");

  }


  /******************************************************************************
   * helpers
   ******************************************************************************/
  private Element[] getOC4JGroups(Element iasnode)
  {
    // Keeps only the direct ias-component children that parseComponentType classifies as an OC4J
    // group.
    Element group[] = getChildElements(iasnode, "ias-component");
    ArrayList oc4jgroups = new ArrayList();
    for (int i=0; i<group.length; ++i)
    {
      if (OpmnCompOc4jGroup.equals(parseComponentType(group[i])))
      {
        oc4jgroups.add(group[i]);
      }
    }
    return (Element[]) oc4jgroups.toArray(new Element[oc4jgroups.size()]);
  }

  private Element[] getOc4jProcs(Element group)
  {
    return getChildElements(group, "process-type");
  }

  /**
   * Returns Other as soon as any process-type has a module-id other than OC4J. A component with
   * two OC4J process-types, or with no process-types at all, is classified as an OC4J group.
   */
  private String parseComponentType(Element component)
  {
    Element proctypes[] = getChildElements(component, "process-type");
    boolean allOc4js = true;
    for (int i=0; i<proctypes.length; ++i)
    {
      if (!"OC4J".equals(proctypes[i].getAttribute("module-id")))
      {
        allOc4js = false;
        break;
      }
    }
    if (!allOc4js && proctypes.length != 0)
    {
      return OpmnCompOther;
    }
    else
    {
      return OpmnCompOc4jGroup;
    }
  }

  /**
   * Follows module-data, then category with matching id, then data with matching id, and returns
   * its trimmed value attribute. Any missing level, or a blank value, yields null.
   */
  private String getParameter(Element opmnproc, String category, String parameter)
  {
    // get <module-data>
    Element moddata = getChildElement(opmnproc, "module-data");
    if (null == moddata)
    {
      return null;
    }
    // get given category.
    Element cat = getChildElement(moddata, "category", "id", category);
    if (null == cat)
    {
      return null;
    }
    // get given parameter.
    Element param = getChildElement(cat, "data", "id", parameter);
    if (null == param)
    {
      return null;
    }
    String value = param.getAttribute("value").trim();
    return ("".equals(value)) ? null : value;
  }

  /**
   * Creates whichever levels are missing. module-data goes before the first child named in
   * beforeTags, or at the end when beforeTags is null; category and data are always appended. The
   * value attribute is overwritten.
   */
  private void setParameter(Element component,
                            String category,
                            String parameter,
                            String value,
                            String beforeTags[])
  {
    Element moddata = getChildElement(component, "module-data");
    if (null == moddata)
    {
      // insert <module-data> before beforeTags
      moddata = insertChildElement(component, "module-data", null, null, beforeTags, _xmlns);
    }
    Element cat = getChildElement(moddata, "category", "id", category);
    if (null == cat)
    {
      cat = insertChildElement(moddata, "category", "id", category, null, _xmlns);
    }
    Element param = getChildElement(cat, "data", "id", parameter);
    if (null == param)
    {
      param = insertChildElement(cat, "data", "id", parameter, null, _xmlns);
    }
    param.setAttribute("value", value);
  }

  public String getJVMOptions(Element opmnproc)
  {
    return getParameter(opmnproc, "start-parameters", "java-options");
  }

  public void setJVMOptions(Element opmnproc, String jvmoptions)
  {
    setParameter(opmnproc, "start-parameters", "java-options", jvmoptions, null);
  }

  /**
   * Worked example: existing "-server -Xmx256M" plus "-Xmx1024M" splits into [-server, -Xmx256M].
   * The prefix -Xmx matches index 1, which is removed, and the new option is appended, giving
   * "-server -Xmx1024M". A replaced option therefore moves to the end.
   */
  public void addJVMOption(Element opmnproc, String jvmoption)
  {
    ArrayList  options = splitCmdLineOptions(getJVMOptions(opmnproc));
    jvmoption = jvmoption.trim().replace('\t', ' ');
    int pos = searchJVMOption(options, getJVMOptionPrefix(jvmoption));
    if (pos >= 0)
    {
      options.remove(pos);
    }
    options.add(jvmoption);
    // The list is never empty here because an option was just added, so get(0) always exists.
    StringBuffer buf = new StringBuffer((String) options.get(0));
    for (int i=1; i<options.size(); ++i)
    {
      buf.append(' ').append(options.get(i));
    }
    setJVMOptions(opmnproc, buf.toString());
  }

  /**
   * Splits on " -" rather than on spaces so that a value containing spaces stays with its option.
   * For example, "-server -Dx=a b -Xmx1g" gives [-server, -Dx=a b, -Xmx1g]. Every token after the
   * first lost its dash to the split, so it is restored.
   */
  private ArrayList splitCmdLineOptions(String optionsLine)
  {
    ArrayList options = new ArrayList();
    if (null == optionsLine || 0 == optionsLine.trim().length())
    {
      return options;
    }
    String regex = " -";
    optionsLine = optionsLine.replace('\t', ' ');
    String opts[] = optionsLine.split(regex);
    for (int i=0; i<opts.length; ++i)
    {
      if (0 == i)
      {
        options.add(opts[i].trim());
      }
      else
      {
        options.add("-" +opts[i].trim());
      }
    }
    return options;
  }

  /**
   * Derives the key used to detect an existing option. For example, -Dfoo=bar gives -Dfoo,
   * -XX:MaxPermSize=128M gives -XX:MaxPermSize, -Xms512M gives -Xms, -verbose:gc gives -verbose,
   * and -server stays -server.
   */
  private String getJVMOptionPrefix(String jvmoption)
  {
    String prefix;
    if (jvmoption.startsWith("-cp"))
    {
      prefix = "-cp";
    }
    else if (jvmoption.startsWith("-classpath"))
    {
      prefix = "-classpath";
    }
    else if (jvmoption.startsWith("-D"))
    {
      int pos = jvmoption.indexOf('=');
      if (pos > 0)
      {
        prefix = jvmoption.substring(0, pos);
      }
      else
      {
        prefix = jvmoption;
      }
    }
    else if (jvmoption.startsWith("-Xms"))
    {
      prefix = "-Xms";
    }
    else if (jvmoption.startsWith("-Xmx"))
    {
      prefix = "-Xmx";
    }
    else if (jvmoption.startsWith("-Xss"))
    {
      prefix = "-Xss";
    }
    else if (jvmoption.startsWith("-XX:"))
    {
      int pos = jvmoption.indexOf('=');
      if (pos > 0)
      {
        prefix = jvmoption.substring(0, pos);
      }
      else
      {
        prefix = jvmoption;
      }
    }
    else
    {
      int pos = jvmoption.indexOf(':');
      if (pos > 0)
      {
        prefix = jvmoption.substring(0, pos);
      }
      else
      {
        prefix = jvmoption;
      }
    }
    // Only -cp and -classpath may carry a space-separated value; any other option with an inner
    // space is reported and gets a null prefix.
    if (!prefix.equals("-cp") && !prefix.equals("-classpath") &&
        jvmoption.indexOf(' ') > 0)
    {
      System.out.println("invalid java option: " + jvmoption);
      prefix = null;
    }
    return prefix;
  }

  /**
   * Looks up the given spelling first and then the other one, so adding -cp replaces an existing
   * -classpath and vice versa.
   */
  private int searchJVMOption(ArrayList options, String prefix)
  {
    // -cp and -classpath are treated as the same option.
    if (prefix.equals("-cp"))
    {
      int pos = searchCmdLineOption(options, prefix);
      return (pos < 0) ? searchCmdLineOption(options, "-classpath") : pos;
    }
    else if (prefix.equals("-classpath"))
    {
      int pos = searchCmdLineOption(options, prefix);
      return (pos < 0) ? searchCmdLineOption(options, "-cp") : pos;
    }
    else
    {
      return searchCmdLineOption(options, prefix);
    }
  }

  /**
   * Returns the index of the first option that starts with the prefix, or -1. Because this is a
   * plain prefix test, -Xms matches -Xms256M and -XX:MaxPermSize matches -XX:MaxPermSize=64M.
   */
  private int searchCmdLineOption(ArrayList options, String prefix)
  {
    for (int i=0; i<options.size(); ++i)
    {
      if (((String) options.get(i)).startsWith(prefix))
      {
        return i;
      }
    } // for
    return -1;
  }

  /**
   * Whitespace-only text is dropped at parse time, so the printed file is reformatted by the
   * parser's printer, while CDATA sections are kept as they are.
   */
  private DOMParser newParser()
  {
    DOMParser parser = new DOMParser();
    parser.setPreserveWhitespace(false);
    parser.setValidationMode(0);
    parser.retainCDATASection(true);
    return parser;
  }

  /**
   * Get ALL child elements that have given tag name.
   * return an empty array if nothing is found.
   **/
  private Element[] getChildElements(Element parent, String tagname)
  {
    // Looks only at direct children, and matches on getNodeName, which includes any namespace
    // prefix; text and comment nodes have names starting with '#', so they never match a tag.
    ArrayList childlst = new ArrayList();
    NodeList childnodes = parent.getChildNodes();
    Node node;
    for (int i=0; i<childnodes.getLength(); ++i)
    {
      node = childnodes.item(i);
      if (node.getNodeName().equals(tagname))
      {
        childlst.add(node);
      }
    }
    Element childArray[] = new Element[childlst.size()];
    childlst.toArray(childArray);
    return childArray;
  }

  /**
   * Get the first child element that has given tag name.
   * return null if nothing is found.
   **/
  private Element getChildElement(Element parent, String tagname)
  {
    Element child[] = getChildElements(parent, tagname);
    return (child.length <= 0) ? null : child[0];
  }

  /**
   * get the FIRST child element that has given attribute name and
   * value, if attrname is null or attrvalue is null, then first
   * child of the given tag name is returned.
   */
  private Element getChildElement(Element parent,
                                  String tagname,
                                  String attrname,
                                  String attrvalue)
  {
    Element child[] = getChildElements(parent, tagname);
    if (child.length <= 0)
    {
      return null;
    }
    if (null == attrname || null == attrvalue)
    {
      return child[0];
    }
    Element e;
    for (int i=0; i<child.length; ++i)
    {
      e = child[i];
      if (attrvalue.equals(e.getAttribute(attrname)))
      {
        return e;
      }
    }
    return null;
  }

  /**
   * Insert a child in parent node, the new child is inserted before a
   * child whose name is in insertionpointElementNames.
   *
   * @param parent - parent element
   * @param newTag - tag of new element
   * @param attrname - new element's attribute name, could be null.
   * @param attrvalue - new element's attribute value, could be null.
   * @param insertionpointElementNames - insert the new elemenet before
   *     this element, if this is null, then append new elemenet to
   *     parent's end instead of insertion.
   * @param ns - namespace URI
   * @return newly created element.
   */
  private Element insertChildElement(Element parent,
                                     String newTag,
                                     String attrname,
                                     String attrvalue,
                                     String insertionpointElementNames[],
                                     String ns)
  {
    // With the document's namespace URI the new element matches its siblings; a null URI creates
    // an element with no namespace.
    Element newchild = parent.getOwnerDocument().createElementNS(ns, newTag);
    if (null != attrname && null != attrvalue)
    {
      newchild.setAttribute(attrname, attrvalue);
    }
    // search for the element to insert before.
    Element  insertBeforeElem = searchRefElement(parent, insertionpointElementNames);
    if (null == insertBeforeElem)
    {
      // always append, no insertion.
      parent.appendChild(newchild);
    }
    else
    {
      // insert into given location.
      parent.insertBefore(newchild, insertBeforeElem);
    }
    return newchild;
  }

  /**
   * Returns the first element child whose tag appears in elemtagnames, or null, which makes
   * insertChildElement append instead.
   */
  private Element searchRefElement(Element parent, String[] elemtagnames)
  {
    if (null == elemtagnames || 0 == elemtagnames.length)
    {
      return null;
    }
    Element nextSibling = null;
    Element theChild;
    NodeList childNodes = parent.getChildNodes();
    for (int i=0; i<childNodes.getLength(); ++i)
    {
      // search for 1st child that appears in array elemtagnames,
      // return it, if not found, just append newchild to end of
      // the parent node.
      Node node = childNodes.item(i);
      if (!(node instanceof Element))
      {
        continue;
      }
      theChild = (Element) node;
      if (searchStringArray(theChild.getNodeName(), elemtagnames) >= 0)
      {
        nextSibling = theChild;
        break;
      }
    }
    return nextSibling;
  }

  /**
   * Returns the index of str in the array, or -1. A null or empty str never matches, while an
   * empty array returns 0; searchRefElement filters out empty arrays before calling this.
   */
  private int searchStringArray(String str, String array[])
  {
    if (null == str || 0 == str.length() || null == array)
    {
      return -1;
    }
    if (0 == array.length)
    {
      return 0; // empty array always matches.
    }
    for (int i=0; i<array.length; ++i)
    {
      if (str.equals(array[i]))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * The process exit code is upgrade's result: 0 for success or no change needed, 1 for any
   * failure.
   */
  public static void main(String args[])
  {
    System.exit(new Opmn1013Upgrader().upgrade(args));
  }

}
