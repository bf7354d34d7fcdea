/*
 * Tests ReportBuilder end to end by starting it as its own java process for each run, then
 * checking the exit code, the console text and any PDF it writes. A class-level setup rebuilds the
 * clientes table once in the local PostgreSQL database. Each test copies clientes.jrxml into a
 * fresh tpl folder. run stores the child's merged output in the shared output field, which later
 * assertions read, and report adds the arguments common to every report run.
 */
package reportbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** Runs ReportBuilder as its users do, one java process a run, against the PostgreSQL server on localhost. */
public class ReportBuilderTest {

    /**
     * Read from PGPASSWORD with "postgres" as the fallback, and used both for the setup connection
     * and as --db_pass.
     */
    private static final String PASS = System.getenv().getOrDefault("PGPASSWORD", "postgres");
    /**
     * Child processes reuse the test's own class path, so they find ReportBuilder and the
     * PostgreSQL driver.
     */
    private static final String CLASS_PATH = System.getProperty("java.class.path");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File tpl;
    /**
     * Holds the stdout and stderr of the most recent child process, so it is only meaningful after
     * run returns.
     */
    private String output;

    @BeforeClass
    public static void layTable() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", PASS)) {
            // Dropping first lets reruns start again with exactly the two rows inserted below.
            conn.createStatement().execute("DROP TABLE IF EXISTS clientes");
            conn.createStatement().execute("CREATE TABLE clientes (nombre text, ciudad text)");
            PreparedStatement insert = conn.prepareStatement("INSERT INTO clientes VALUES (?, ?)");
            for (String[] row : new String[][] {{"Ana", "Puebla"}, {"Luis", "Monterrey"}}) {
                insert.setString(1, row[0]);
                insert.setString(2, row[1]);
                insert.execute();
            }
        }
    }

    @Before
    public void copyTemplate() throws Exception {
        tpl = tmp.newFolder("tpl");
        // The copy is made per test because TemporaryFolder deletes its contents after each test.
        Files.copy(new File(getClass().getResource("/clientes.jrxml").toURI()).toPath(), new File(tpl, "clientes.jrxml").toPath());
    }

    /**
     * Reads all output before waitFor, so a child that fills its pipe cannot block, and returns
     * the child's exit code.
     */
    private int run(File dir, String classPath, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Dfile.encoding=UTF-8", "-cp", classPath, "reportbuilder.ReportBuilder"));
        command.addAll(List.of(args));
        // The working directory decides how relative template paths given to ReportBuilder
        // resolve.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        System.out.print(output);
        return process.waitFor();
    }

    private int report(File dir, String template, String... more) throws Exception {
        // The assertions expect the titulo value to show up as "Hola mundo".
        List<String> args = new ArrayList<>(List.of("--template_path=" + template, "--db=postgres",
                "--db_pass=" + PASS, "--out_name=salida", "--titulo=Hola%esp%mundo"));
        args.addAll(List.of(more));
        return run(dir, CLASS_PATH, args.toArray(new String[0]));
    }

    @Test
    public void reportGoesToPdfBesideTemplate() throws Exception {
        // Runs from the temp root with a relative path, yet expects salida.pdf inside tpl, beside
        // the template.
        assertEquals(0, report(tmp.getRoot(), "tpl/clientes.jrxml"));
        String text = new PdfTextExtractor(new PdfReader(new File(tpl, "salida.pdf").getPath())).getTextFromPage(1);
        assertTrue(text, text.contains("Hola mundo") && text.contains("Ana") && text.contains("Monterrey"));
    }

    @Test
    public void bareTemplateNameWritesInItsFolder() throws Exception {
        assertEquals(0, report(tpl, "clientes.jrxml"));
        assertTrue(new File(tpl, "salida.pdf").exists());
    }

    @Test
    public void debugListsParametersAndStillMakesReport() throws Exception {
        assertEquals(0, report(tmp.getRoot(), "tpl/clientes.jrxml", "--debug"));
        // The trailing newlines pin exact values, and db_pass must be masked with asterisks.
        assertTrue(output, output.contains("titulo Hola mundo\n") && output.contains("db_pass ****\n"));
        // The expected root dir is "target" made absolute against this test JVM's working
        // directory.
        assertTrue(output, output.contains("tmp  dir: ") && output.contains("root dir: " + new File("target").getAbsolutePath() + "\n"));
        assertTrue(new File(tpl, "salida.pdf").exists());
    }

    @Test
    public void noArgumentsSaysSoAndExitsZero() throws Exception {
        assertEquals(0, run(tmp.getRoot(), CLASS_PATH));
        assertEquals("No se encontraron argumentos.\n", output);
    }

    @Test
    public void unreachableServerExitsFour() throws Exception {
        // Nothing is expected to listen on port 1, so the connection fails with exit code 4.
        assertEquals(4, report(tmp.getRoot(), "tpl/clientes.jrxml", "--db_port=1"));
        assertTrue(output, output.startsWith("Error de conexión: "));
    }

    @Test
    public void missingDriverExitsOne() throws Exception {
        // A class path holding only ReportBuilder's own code location leaves the PostgreSQL driver
        // unavailable.
        String classes = new File(ReportBuilder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(1, run(tmp.getRoot(), classes, "--db=postgres"));
        assertEquals("Postgresql JDBC Driver not found.\n", output);
    }

    @Test
    public void brokenTemplateExitsOneAndOtherFormatWritesNothing() throws Exception {
        // An empty jasperReport element is written as a template that fails when processed.
        Files.writeString(new File(tpl, "roto.jrxml").toPath(), "<jasperReport/>");
        assertEquals(1, report(tmp.getRoot(), "tpl/roto.jrxml"));
        assertTrue(output, output.contains("Exception"));
        // The xls run still exits 0, and the check below confirms neither run left a salida.pdf in
        // tpl.
        assertEquals(0, report(tmp.getRoot(), "tpl/clientes.jrxml", "--format=xls"));
        assertFalse(new File(tpl, "salida.pdf").exists());
    }
}
