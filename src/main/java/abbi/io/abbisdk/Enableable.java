/*
 * Declares a single setter for switching an implementing object on or off.
 */
package abbi.io.abbisdk;

public
interface Enableable {
    void setIsEnabled(boolean value);
}
