package app.config;

/** The server's category keys, index for index with R.array.categories. */
public final class Filters {

    public static final String[] categoryKeys = {
            "news", "sports", "movies", "music", "kids", "documentaries",
            "entertainment", "series", "lifestyle", "religion", "radio", "other",
    };

    private Filters() {
    }
}
