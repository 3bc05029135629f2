/*
 * Adds spreadsheet title filters to the base Query. Each setter stores the new value and mirrors
 * it into a custom URL parameter: "title-exact" or "title".
 */
package com.google.gdata.client.spreadsheet;

import com.google.gdata.client.Query;

import java.net.URL;

/**
 * Subclass of Query that adds spreadsheet-specific query parameters
 */
public class TableQuery extends Query {
    private Boolean titleExact;
    private String titleQuery;

    public TableQuery(URL url) {
        super(url);
    }

    public Boolean getTitleExact() {
        return titleExact;
    }

    public String getTitleQuery() {
        return titleQuery;
    }

    public void setTitleExact(Boolean titleExact) {
        // Null-aware comparison, so the parameter is written only on a real change. Setting TRUE
        // twice writes "true" once, and setting null passes null.
        if (this.titleExact == null ? titleExact != null : !this.titleExact.equals(titleExact)) {
            this.titleExact = titleExact;
            setStringCustomParameter(
                    "title-exact", titleExact == null ? null : titleExact.toString());
        }
    }

    public void setTitleQuery(String titleQuery) {
        if (this.titleQuery == null ? titleQuery != null : !this.titleQuery.equals(titleQuery)) {
            this.titleQuery = titleQuery;
            setStringCustomParameter("title", titleQuery);
        }
    }
}
