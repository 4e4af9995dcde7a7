package abbi.io.abbisdk;

/**
 * LayoutPosition that carries only the key of an element.
 */
public class LinkCell extends LayoutPosition {
    public String elementKey;

    public LinkCell(String elementKey) {
        this.elementKey = elementKey;
    }

    public String getElementKey() {
        return elementKey;
    }
}
