/*
 * Runs the PomGrapher command line end to end against a small POM tree and checks the dot text it
 * prints or the files it writes. Before each test, writeTree builds a fresh four-module tree under
 * a temporary folder, and the tests may then overwrite single poms. Each test calls run, which
 * captures what main prints to System.out. The checks cover module edges, orange parent edges,
 * output options and the red error note.
 */
package de.pritelix.pomgrapher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PomGrapherTest {

	/**
	 * Final statement of the graph when processing failed; the error tests expect it just before
	 * the closing brace.
	 */
	private static final String ERROR_NOTE = "\"PomGrapher encountered errors during processing\" [color=red];";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File base;

	@Before
	public void writeTree() throws IOException {
		base = tmp.newFolder("tree");
		// The root's parent acme-parent has no pom in the tree, yet the first test still expects
		// an orange edge to it.
		pom("", "<parent><groupId>org.acme</groupId><artifactId>acme-parent</artifactId></parent><artifactId>root</artifactId>"
				+ "<modules><module>core</module><module>apps</module></modules>");
		pom("core", "<parent><groupId>org.acme</groupId><artifactId>root</artifactId></parent>"
				+ "<artifactId>core</artifactId>");
		// Apps overrides its groupId, so web is expected as org.acme.apps:web even though web
		// declares no groupId itself.
		pom("apps", "<parent><groupId>org.acme</groupId><artifactId>root</artifactId></parent>"
				+ "<groupId>org.acme.apps</groupId><artifactId>apps</artifactId><modules><module>web</module></modules>");
		pom("apps/web", "<parent><groupId>org.acme.apps</groupId><artifactId>apps</artifactId></parent>"
				+ "<artifactId>web</artifactId>");
	}

	/**
	 * An empty dir writes the pom into base itself; the body is wrapped in a project element with
	 * the POM namespace.
	 */
	private void pom(String dir, String body) throws IOException {
		File d = new File(base, dir);
		d.mkdirs();
		Files.write(new File(d, "pom.xml").toPath(),
				("<project xmlns=\"http://maven.apache.org/POM/4.0.0\">" + body + "</project>").getBytes(StandardCharsets.UTF_8));
	}

	private String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on so everything main prints is in the buffer; the finally block restores
		// System.out even when main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			PomGrapher.main(args);
		} finally {
			System.setOut(old);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void printsModuleAndParentEdges() {
		String dot = run("-b", base.getPath());
		assertTrue(dot.startsWith("digraph {"));
		assertTrue(dot.endsWith("\n}\n"));
		assertTrue(dot.contains("\"org.acme:root\" -> \"org.acme:core\"\n"));
		assertTrue(dot.contains("\"org.acme:root\" -> \"org.acme.apps:apps\"\n"));
		assertTrue(dot.contains("\"org.acme.apps:apps\" -> \"org.acme.apps:web\"\n"));
		assertTrue(dot.contains("\"org.acme:root\" -> \"org.acme:acme-parent\" [color=orange] ;"));
		assertTrue(dot.contains("\"org.acme:core\" -> \"org.acme:root\" [color=orange] ;"));
		assertTrue(dot.contains("\"org.acme.apps:web\" -> \"org.acme.apps:apps\" [color=orange] ;"));
		assertFalse(dot.contains("concentrate"));
		assertFalse(dot.contains(ERROR_NOTE));
	}

	@Test
	public void writesGraphToOutputFile() throws IOException {
		File out = new File(tmp.getRoot(), "graph.dot");
		// With -o nothing reaches stdout, and the file must match exactly what a run without -o
		// prints.
		assertEquals("", run("-b", base.getPath(), "-o", out.getPath()));
		assertEquals(run("-b", base.getPath()), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void concentrateOption() {
		assertTrue(run("--concentrate", "-b", base.getPath()).contains(" overlap=false;\n  concentrate=true;\n"));
	}

	@Test
	public void postprocessWritesPdf() throws IOException {
		File pdf = new File(tmp.getRoot(), "graph.pdf");
		run("-b", base.getPath(), "-p", "-o", pdf.getPath());
		// Only the first four bytes are checked, against the PDF file signature.
		assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, StandardCharsets.US_ASCII));
	}

	@Test
	public void missingModuleAndCycleGiveErrorNote() throws IOException {
		// Core loses its parent and lists a module with no pom, so an edge to the placeholder node
		// and the error note are expected.
		pom("core", "<artifactId>core</artifactId><modules><module>gone</module></modules>");
		String dot = run("-b", base.getPath());
		assertTrue(dot.contains("\"org.acme:core\" -> \"(file not found)\"\n"));
		assertTrue(dot.endsWith(ERROR_NOTE + "\n\n}\n"));

		// Web lists the base directory as a module, closing the cycle root, apps, web, root; core
		// is reset so the cycle is the only error.
		pom("apps/web", "<artifactId>web</artifactId><modules><module>../..</module></modules>");
		pom("core", "<artifactId>core</artifactId>");
		dot = run("-b", base.getPath());
		assertTrue(dot.contains("\"org.acme.apps:web\" -> \"org.acme:root\"\n"));
		assertTrue(dot.endsWith(ERROR_NOTE + "\n\n}\n"));

		// A folder without any pom still yields a complete graph that ends with the error note.
		assertTrue(run("-b", tmp.newFolder("empty").getPath()).endsWith(ERROR_NOTE + "\n\n}\n"));
	}
}
