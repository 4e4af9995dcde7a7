/*
 * Contract for form inputs: validity, CTA id, type name, a value, and links to a listener and a
 * widget.
 */
package abbi.io.abbisdk;

public interface FormField {
    boolean isValid();
    long getCtaId();
    String getType();
    Object getValue();
    void setListener(SdkEventListener listener);
    void setValue(Object value);
    void setWidget(InputQuestion widget);

}
