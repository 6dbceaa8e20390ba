package fi.lanrovia.hbx.api.client.ui.search;

/**
 * Implemented by the media lists that can run a free text search. Activities forward the query of
 * a search intent to the list they show.
 */
public interface MediaSearchQueryHandler {

    /**
     * Reloads the list with the results for the given query.
     * @param query text from the search intent
     */
    void doSearchQuery(String query);
}
