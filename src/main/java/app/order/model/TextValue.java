/*
 * Holds one public, mutable string value, which the constructor sets.
 */
package app.order.model;

public class TextValue {

    public TextValue(String value) {
        this.value = value;
    }

    public String value;
}
