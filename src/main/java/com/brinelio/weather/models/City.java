package com.brinelio.weather.models;

/**
 * A city of res/raw/cities (id, name, country, read by Gson); the search sets its priority and
 * query.
 */
public class City {
    private int id;
    private String name;
    private String country;
    private transient int priority;
    private transient String query;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
