package abbi.io.abbisdk;

/**
 * A value, a name and a description, e.g. a view's id, name and data.
 */
public class StringTriplet {

    /**
     * All three fields start null, and the setters store values without checks.
     */
    public String value;
    public String name;
    public String description;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
