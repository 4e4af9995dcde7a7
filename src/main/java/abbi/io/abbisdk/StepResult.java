/*
 * Declares StepResult, an interface with no members that types can implement as a marker.
 */
package abbi.io.abbisdk;

public interface StepResult {

}
