package de.pelnevan.comunio2018.content;

/**
 * The player search form as last used: the query, the number ranges and the spinner positions.
 */
public class SearchFilters {
    public String query = "";
    /**
     * Zero is the starting value for every range bound and every spinner position.
     */
    public int pointsMin = 0, pointsMax = 0, valueMin = 0, valueMax = 0;
    public int position = 0, sortOrder = 0, sortKey = 0, status = 0, teamId = 0, ownerId = 0;
}
