/*
 * Tracks progress through a sequence of pages with a page counter advanced by nextPage, a page
 * count, a position, a timestamp and a url that shouldSkipPage also consults.
 */
package abbi.io.abbisdk;

public class PageState {
    public long timestamp;
    public int pageIndex;
    /**
     * Position and page count stay at -1 when the no-argument constructor is used.
     */
    public int position = -1;
    public int pageCount = -1;
    public String url;

    public PageState() {
    }

    public PageState(int position, int pageCount) {
        this.position = position;
        this.pageCount = pageCount;
    }

    public String getUrl() {
        return url;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPosition() {
        return position;
    }

    public void nextPage() {
        pageIndex++;
    }

    // True once the last page is reached, or when the url is a "never" or "maybe" answer
    public boolean shouldSkipPage() {
        // For example, with pageCount 3, pageIndex 2 gives 2 >= 2 and returns true. With pageCount
        // left at -1 the bound is -2, so the initial pageIndex of 0 already counts as the last
        // page.
        return (pageIndex >= pageCount -1) || ( url != null && (url.equals("abbi://never") || url.equals("abbi://maybe")));
    }
}
