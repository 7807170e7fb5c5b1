package com.pelvovex.backup;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import standin.StandInDataSource;

/**
 * Runs the library on the stand-in server of stubs/: backs up the system to a time-stamped file,
 * restores the system from it as SYSDBA, and prints the file name and the restore's warnings.
 * Arguments: the stand-in's home folder and the SYSDBA password.
 */
public class Example {

    public static void main(String[] args) throws SQLException {
        String sysdbaPassword = args[1];
        DataSource dataSource = new StandInDataSource(Path.of(args[0]), sysdbaPassword, "SYSDBA", sysdbaPassword);
        String backupFileName = new BackupExecutor(dataSource).forSystemAllWithPassword(sysdbaPassword);
        List<String> warnings = new RestoreExecutor(dataSource).forSystem(sysdbaPassword, backupFileName);
        System.out.println("Backup file: " + backupFileName);
        System.out.println("Restore warnings: " + warnings);
    }
}
