/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (the real library ships only as an
 * Android archive with native code). It is Android's own cursor under SQLCipher's name.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
