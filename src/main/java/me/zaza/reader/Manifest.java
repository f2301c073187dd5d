/*
 * Holds the migration permission name as a string constant.
 */
package me.zaza.reader;

public final class Manifest {
    public static final class permission {
        public static final String MIGRATE = "com.example.reader.permission.MIGRATE";
    }
}
