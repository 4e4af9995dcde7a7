/*
 * Empty abstract base type that declares no members or behavior.
 */
package abbi.io.abbisdk;

public abstract class BaseSdkObject {
}
