/*
 * Extends NewsItem with one mutable flagged boolean. The constructor forwards every other argument
 * to NewsItem and keeps flagged only here, read through getFlagged and changed through setFlagged.
 */
package news.wiring;

import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.util.Date;

public final class FlaggedNewsItem extends NewsItem {
    private boolean flagged;

    public FlaggedNewsItem(Long id, String title, String link, Date pubDate, String description, boolean pinned, String secondLink, boolean flagged, Date expireDate, Integer order) {
        super(id, title, link, pubDate, description, pinned, secondLink, expireDate, order);
        this.flagged = flagged;
    }

    public final boolean getFlagged() {
        return flagged;
    }

    public final void setFlagged(boolean flag) {
        this.flagged = flag;
    }
}
