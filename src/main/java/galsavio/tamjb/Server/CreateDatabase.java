/*
 * Command-line tool that takes exactly one JDBC connection string and passes it to
 * Backend.createDatabase, reporting progress on standard output.
 */
package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDatabase {
    private final static Logger logger =
            LoggerFactory.getLogger(CreateDatabase.class);

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: CreateDatabase jdbc:sqlite:/path/to/database.db");
            System.exit(1);
        }
        try {
            String connectionString = args[0];
            System.out.println("Creating database...");
            Backend.createDatabase(connectionString);
            System.out.println("done!");
        } catch (Exception e) {
            System.out.println("Failed");
            System.out.println(e.toString());
            e.printStackTrace(System.out);
            logger.error("createDatabase failed", e);
            System.exit(1);
        }
    }
}
