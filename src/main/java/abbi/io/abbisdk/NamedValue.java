/*
 * Holds a name with an identifier and extra text. The constructor replaces null arguments with
 * defaults, so all three fields are non-null right after construction.
 */
package abbi.io.abbisdk;

public class NamedValue {
     public final String name;
     public String identifier;
     public String extra;
     public int version;

     public NamedValue(String name, String id, String extra){
         this.name = name != null ? name : "";
         // A missing id becomes "-1" instead of an empty string. Later setters can still store
         // null.
         this.identifier = id != null ? id : "-1";
         this. extra = extra != null ? extra : "";
     }

    public String getExtra() {
        return extra;
    }


    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getName() {
        return name;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

}
