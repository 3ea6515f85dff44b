/*
 * Pairs a query string with a useKey flag; useKey is a boxed Boolean, so it may be null, and
 * unboxing it would then throw.
 */
package com.quarevik.businessontapp.model;

public class QueryData {

    private String query;
    private Boolean useKey;

    public QueryData(String insQuery, Boolean insUseKey) {
        this.query = insQuery;
        this.useKey = insUseKey;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Boolean getUseKey() {
        return useKey;
    }

    public void setUseKey(Boolean useKey) {
        this.useKey = useKey;
    }
}
