package abbi.io.abbisdk;

/**
 * Cell that carries only the key of an element.
 */
public class LinkCell extends Cell {
    public String elementKey;

    public LinkCell(String elementKey) {
        this.elementKey = elementKey;
    }

    public String getElementKey() {
        return elementKey;
    }
}
