package de.pritelix.pomgrapher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Application used to graph the parent-child relationships between a hierarchy
 * of Maven project POM files separated by directory. The application traverses
 * the project structure and parses all pom.xml files found to create a dot
 * graph on STDOUT.
 */
public class PomGrapher {

	private static DocumentBuilderFactory _FACT = null;
	private static String PREAMBLE =
			"digraph {\n" +
					" node [shape=box];\n"
					+ " maxiter=50000;\n"
					+ " epsilon=0.01;\n "
					+ " \n"
					+ " overlap=false;\n ";
	private static String COLLAPSE = " concentrate=true;\n";
	private static String EPILOGUE = "\n}\n";
	private static String EPILOGUE_ERROR = "\n\"PomGrapher encountered errors during processing\" [color=red];\n";

	private static CommandLine line;

	private String _PARENTRELATIONSTYLE =  " [color=orange] ";

	private boolean hasErrors = false;

	private XPathExpression _GIDEXPRESSION;
	private XPathExpression _ARTIFACTIDEXPRESSION;

	private StringBuffer _out;

    private Set<String> processedPoms = new HashSet<String>();

	/** Extract the artifact name from the pom in the given module directory
	 * @param childPomPath module directory
	 * @param parentGroupId groupId used if the pom declares none
	 * @return formatted artifact id
	 */
	private String getArtefactNameFromPom(String basedir, String childPomPath, String parentGroupId) throws SAXException, IOException,
			ParserConfigurationException, XPathExpressionException {
		String path = basedir + "/" + childPomPath + "/pom.xml";

		try {
			Document doc = _FACT.newDocumentBuilder().parse(path);
			return findFullArtefactName(doc, parentGroupId).toString();
		} catch (FileNotFoundException fnfe) {
			hasErrors = true;
			return "(file not found)";
		}
	}

	ArtefactId findFullArtefactName(Document doc, String parentGroupId) throws XPathExpressionException {
		Node artifactIdNode = (Node) _ARTIFACTIDEXPRESSION.evaluate(doc, XPathConstants.NODE);
		// The assert works only with -ea; otherwise a missing artifactId fails with a
		// NullPointerException on the next line.
		assert artifactIdNode != null : "artifactId not found in POM";
		String artifactId = artifactIdNode.getTextContent();
		// there may be no groupId
		Node groupIdNode = (Node) _GIDEXPRESSION.evaluate(doc, XPathConstants.NODE);
		String groupId;
		// A POM without its own groupId inherits the one of its <parent> element, else the one
		// passed down from the POM listing it as a module.
		if (groupIdNode != null) {
			groupId = groupIdNode.getTextContent();
		} else {
			groupId = parentGroupId;
		}
		return new ArtefactId(artifactId, groupId);
	}

	/** Process given pom
	 * @param pomPath pom path
	 * @param parentPomGroupId parent groupId
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XPathExpressionException
	 */
	private void processPom(String basedir, String pomPath, String parentPomGroupId) throws ParserConfigurationException, SAXException, IOException,
			XPathExpressionException {
		DocumentBuilder builder = _FACT.newDocumentBuilder();
		try {
			File inputFile = new File(basedir + pomPath);

		    // A POM reached a second time, through a module cycle or a duplicate module entry, is
		    // flagged and skipped so recursion ends. The canonical path makes different spellings
		    // of the same file match.
		    if (processedPoms.contains(inputFile.getCanonicalPath())) {
		        // mark as error
		        hasErrors = true;
		        return;
		    }

		    processedPoms.add(inputFile.getCanonicalPath());

			System.err.println("Process POM: " + inputFile.getAbsolutePath());
			Document doc = builder.parse(inputFile);
			ArtefactId thisPom = findFullArtefactName(doc, parentPomGroupId);
			emitParentRelation(thisPom.toString(), doc);
			// Child module paths are relative to the current POM's directory. For example, base
			// "/p" with "/pom.xml" gives "/p", so module "core" resolves to "/p/core/pom.xml".
			basedir = inputFile.getParent();

			// find referenced modules
			NodeList childs = doc.getElementsByTagName("module");
			for (int i = 0; i < childs.getLength(); i++) {
				String childPom = childs.item(i).getTextContent();
				String childPomArtefactName = getArtefactNameFromPom(basedir, childPom, thisPom.getGroupId());
				emitChildModule(thisPom.toString(), childPomArtefactName);
				// follow depth-first
				processPom(basedir, "/" + childPom + "/pom.xml", thisPom.getGroupId());
			}
		} catch (IOException io) {
			hasErrors = true;
			System.err.println("Fail: " + io.getLocalizedMessage() + " (ignored)");
		}
	}

	/** Append edge to childPom in dot-file format to output
	 * @param thisPom
	 * @param childPom
	 */
	private void emitChildModule(String thisPom, String childPom) {
		// Names are quoted so each one forms a single dot identifier whatever characters it
		// contains.
		_out.append("\"" + thisPom + "\"" + " -> " + "\"" + childPom + "\"" + "\n");
	}

	/** Append parent relation in dot-file format to output
	 * @param thisPom pom name
	 */
	private void emitParentRelation(String thisPom, Document doc) {
		NodeList parent = doc.getElementsByTagName("parent");
		if (parent != null && parent.getLength() > 0) {
			// Only the first parent element in document order is used.
			NodeList childNodes = parent.item(0).getChildNodes();
			String parentArtefact = null;
			String parentGroupId = null;
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node n = childNodes.item(i);
				if (n.getNodeName().equalsIgnoreCase("artifactId")) {
					parentArtefact = n.getTextContent();
				}
				if (n.getNodeName().equalsIgnoreCase("groupId")) {
					parentGroupId = n.getTextContent();
				}
			}
			// Parent edges point from child to parent and are coloured orange, unlike module
			// edges.
			_out.append("\"" + thisPom + "\"" + " -> " + "\"" + new ArtefactId(parentArtefact, parentGroupId) + "\""
					+ _PARENTRELATIONSTYLE + ";\n");
		}
	}

	/** Private constructor */
	private PomGrapher(CommandLine line) throws XPathExpressionException, ParserConfigurationException {
		// The factory is static, and getArtefactNameFromPom relies on it being set here.
		_FACT = DocumentBuilderFactory.newInstance();
		// do not resolve external entities in parsed poms
		_FACT.setFeature("http://xml.org/sax/features/external-general-entities", false);
		_FACT.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		XPath xpath = XPathFactory.newInstance().newXPath();
		_GIDEXPRESSION = xpath.compile("/project/groupId/text() | /project/parent/groupId[not(/project/groupId)]/text()");
		_ARTIFACTIDEXPRESSION = xpath.compile("/project/artifactId/text()");

		_out = new StringBuffer();
		_out.append(PREAMBLE);
		// COLLAPSE must follow PREAMBLE and is added only with -c.
		if (line.hasOption("c")) {
			_out.append(COLLAPSE);
		}
	}

	/** Add epilogue and write the graph to graphviz, the output file or STDOUT
	 * @throws IOException
	 */
	private void finalizeDig(String outfile) throws IOException {
		// The error note must be added before EPILOGUE so it lands inside the digraph braces.
		if (hasErrors) {
			_out.append(EPILOGUE_ERROR);
		}
		_out.append(EPILOGUE);
		Writer out = null;
		// With -p, output goes through graphviz to the -o target and is never written as plain
		// dot.
		if (line.hasOption("p")) {
			postprocess();
		} else if (outfile != null) {
			out = new BufferedWriter(new FileWriter(outfile));
			try {
				out.write(_out.toString());
			} finally {
				out.close();
			}
		} else {
			System.out.print(_out.toString());
		}
	}

	private void postprocess() throws IOException {
		ProcessBuilder builder = new ProcessBuilder();
		// quote the output file name for the shell
		String target = "'" + String.valueOf(line.getOptionValue("o")).replace("'", "'\\''") + "'";
		builder.command("/bin/sh", "-c", "unflatten -f -l 15 | dot -Tpdf >" + target);

		Process process = builder.start();

		// Stdin must be closed before stdout is read, so the pipeline sees end of input and can
		// finish.
		PrintStream os = new PrintStream(process.getOutputStream());
		os.print(_out);
		os.close();
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String outline = null;
		while ((outline = br.readLine()) != null) {
			System.out.println(outline);
		}
		int res = 0;
		boolean running = true;
		// waitFor is retried after each interruption until the process exits. A non-zero exit code
		// is reported as an error.
		while (running) {
			try {
				res = process.waitFor();
				running = false;
			} catch (InterruptedException iex) {
				iex.printStackTrace();
			}
		}
		if (res != 0) {
			throw new IOException("graphviz postprocessing failed with exit code " + res);
		}
	}

	/** Create and run App
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		Options opt = new Options();
		opt.addOption("c", "concentrate", false, "concentrate graph edges");
		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("print this help");
		opt.addOption(OptionBuilder.create("h"));
		OptionBuilder.isRequired();
		OptionBuilder.hasArgs(1);
		OptionBuilder.withLongOpt("base");
		OptionBuilder.withArgName("base directory");
		OptionBuilder.withDescription("base directory of project containing root pom.xml");
		opt.addOption(OptionBuilder.create("b"));
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.hasArgs(1);
		OptionBuilder.withDescription("output file name");
		opt.addOption(OptionBuilder.create("o"));
		OptionBuilder.withLongOpt("postprocess");
		OptionBuilder.withDescription("invoke graphviz to postprocess output");
		opt.addOption(OptionBuilder.create("p"));

		CommandLineParser parser = new GnuParser();
		line = null;
		try {
			line = parser.parse(opt, args);
		} catch (ParseException exp) {
			// oops, something went wrong
			System.err.println("Parsing failed.  Reason: " + exp.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("java -jar pomgrapher....jar ", opt, true);
			System.exit(-1);
		}

		// Postprocessing runs /bin/sh, so it is refused on other systems.
		if (line.hasOption("p") && !SystemUtils.IS_OS_UNIX) {
			System.err.println("automatic postprocessing is only available on UNIX systems.\n");
			System.exit(-1);
		}
		// Postprocessing writes its PDF to the -o file, so it needs one.
		if (line.hasOption("p") && !line.hasOption("o")) {
			System.err.println("automatic postprocessing needs an output file (-o).\n");
			System.exit(-1);
		}

		String basedir = line.getOptionValue("base");
		try {
			PomGrapher app = new PomGrapher(line);

			// "(unkown)" is the groupId used when the root POM declares none, not even in <parent>.
			app.processPom(basedir, "/pom.xml", "(unkown)");
			if (line.hasOption("o")) {
				app.finalizeDig(line.getOptionValue("o"));
			} else {
				app.finalizeDig(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
