/*
 * Compiles a JasperReports template, fills it from a PostgreSQL database and writes the result as
 * a PDF in the template's own directory. main parses "--name=value" arguments into static fields
 * and the shared parameters map, loads the JDBC driver, connects, then compiles, fills and
 * exports. The static fields are only read after parsing ends, so that loop must run first. The
 * process exits with 0 when no arguments are given, 4 when the connection fails and 1 when the
 * driver is missing or the report fails.
 */
package reportbuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

public class ReportBuilder {

    /**
     * Handed to fillReport as the report parameters; holds every "--key=value" argument and later
     * REPORT_LOCALE.
     */
    private static HashMap parameters = new HashMap();
    private static Connection conn  = null;
    private static String user = "postgres";
    private static String password = "";
    private static String host = "localhost";
    private static String db;
    private static String port = "5432";
    private static String out_name = "";
    private static String format = "pdf";
    private static String rootPath;
    private static String templatePath;
    private static String pValue;

    private static Boolean debug = false;

    /**
     * Removes the last "positions" segments after the final "/", then any trailing "/". The path
     * must hold a "/": main hands it an absolute one.
     */
    private static String backDir(String path, int positions) {
         // Example: backDir("/home/u/reports/a.jrxml", 1) cuts at the last "/" and gives
         // "/home/u/reports".
         for (int i = 0; i < positions; i++) {
             path = path.substring(0, path.lastIndexOf("/"));
         }
         return path.replaceAll("/$", "");
     }

    /**
     * Returns the directory above the one holding the jar or classes folder; it is used only for
     * debug output.
     */
    private static String getRootPath() {
        String path = "";
        try {
            path = ReportBuilder.class.getProtectionDomain().getCodeSource().getLocation().getPath();

            // Decoding turns escapes such as "%20" in the location URL back into plain characters.
            String decodedPath = URLDecoder.decode(path, "UTF-8");
            path = decodedPath.substring(0, decodedPath.lastIndexOf("/"));
            // Example: "/opt/app/lib/rb.jar" becomes "/opt/app/lib" and then "/opt/app". If an
            // exception is thrown, the method returns whatever path held at that point, which may
            // be empty or still encoded.
            path = path.substring(0,path.lastIndexOf("/"));
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        }
        return path;
    }

    public static void main(String[] args) {

        rootPath = getRootPath();

        if ( args.length == 0) {
            System.out.println("No se encontraron argumentos.");
            System.exit(0);
        }

        if ( args.length > 0) {

            for (int i = 0; i < args.length; i++) {

                String key = args[i];

                // indexOf matches the option anywhere in the argument, not only at its start. The
                // value is everything after the first "=", so "--db_pass=a=b" gives "a=b".
                if (key.indexOf("--template_path=") != -1) {
                    templatePath = key.substring( key.indexOf("=") + 1);
                }

				if (key.indexOf("--db=") != -1) {
                    db = key.substring( key.indexOf("=") + 1);
                }

				if (key.indexOf("--db_user=") != -1) {
                    user = key.substring( key.indexOf("=") + 1);
                }
				if (key.indexOf("--db_host=") != -1) {
                    host = key.substring( key.indexOf("=") + 1);
                }
				if (key.indexOf("--db_pass=") != -1) {
                    password = key.substring( key.indexOf("=") + 1);
                }
				if (key.indexOf("--db_port=") != -1) {
                    port = key.substring( key.indexOf("=") + 1);
                }

				if (key.indexOf("--out_name=") != -1) {
                    out_name = key.substring( key.indexOf("=") + 1);
                }

				if (key.indexOf("--format=") != -1) {
                    format = key.substring( key.indexOf("=") + 1);
                }

				// "--debug" only turns on logging and never becomes a parameter; it is compared
				// after trimming.
				if (key.trim().equals("--debug")) {
					debug = true;
				} else if (key.indexOf("--") != -1 && key.indexOf("=") != -1) {

                    String pValue = key.substring( key.indexOf("=") + 1);
                    // "%esp%" stands for a space inside parameter values
                    pValue = pValue.replace("%esp%", " ");

                    // Every "--" argument lands here, named options included, so "--db_user=x" is
                    // also passed to the report as parameter "db_user". An argument without "=" is
                    // not a parameter and is skipped.
                    parameters.put( key.substring(key.indexOf("--") + 2, key.indexOf("=")) , pValue);
                }
            }
        }

		if (debug) {
			Iterator iterator = parameters.keySet().iterator();
			while (iterator.hasNext()) {
			String key=iterator.next().toString();
			String value=parameters.get(key).toString();
			// Only the printed value is masked; the map keeps the real password for the report.
			if (key.equals("db_pass")) {
				value = "****";
			}

			System.out.println(key + " " + value);
			}
			System.out.println("tmp  dir: " + System.getProperty("java.io.tmpdir"));
			System.out.println("root dir: " + rootPath);
		}

        try {
           Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
           System.out.println("Postgresql JDBC Driver not found.");
           System.exit(1);
        }

        try {
           // If "--db" is missing, db is null and the URL ends in "/null".
           conn = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port  + "/" + db ,user, password);


        } catch (SQLException e) {
           System.out.println("Error de conexión: " + e.getMessage());
           System.exit(4);
        }

        Locale locale = new Locale("es","MX");
        // Put after parsing, so it replaces any "--REPORT_LOCALE=" argument with the es-MX Locale
        // object.
        parameters.put("REPORT_LOCALE", locale);

        try {

            // The output directory is the template's directory: the file name is cut from its
            // absolute path.
            String outDir = backDir(new File(templatePath).getAbsolutePath(), 1);

            JasperReport report = JasperCompileManager.compileReport(templatePath);
            JasperPrint print = JasperFillManager.fillReport(report, parameters, conn);

            // For any format other than "pdf", the report is still compiled and filled, but no
            // file is written.
            if (format.equals("pdf")) {



                System.out.println("Default Charset=" + Charset.defaultCharset());

                System.out.println("file.encoding=" + System.getProperty("file.encoding"));

                System.out.println("Default Charset=" + Charset.defaultCharset());
                // A writer built without a charset uses the platform default, so its reported
                // encoding shows the charset that is actually in effect.
                OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream());
                System.out.println("Default Charset in Use=" + writer.getEncoding());



                // With no "--out_name", the file is named just ".pdf".
                File out_file = new File(outDir + "/" + out_name + ".pdf");
                try (FileOutputStream fos = new FileOutputStream(out_file)) {
                    JasperExportManager.exportReportToPdfStream(print, fos);
                }

            }

            // The connection is closed only on success; on any exception the process exits at
            // once.
            conn.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
