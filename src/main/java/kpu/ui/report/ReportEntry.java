package kpu.ui.report;

import java.io.Serializable;

/**
 * A single entry of the report details
 */
public class ReportEntry implements Serializable
{
    public final String key;

    public final String title;

    public final String description;

    public final int level;

    public final boolean visible;

    /**
     * Copies the builder's fields one to one. The builder's hint has no field here, so it is not
     * carried into the entry.
     */
    public ReportEntry( Builder builder )
    {
        this.key = builder.key;
        this.title = builder.title;
        this.description = builder.description;
        this.level = builder.level;
        this.visible = builder.visible;
    }

    /**
     * Holds the values used to build a {@link ReportEntry}
     */
    public static class Builder
    {
        public String key;

        public String title;

        public String description;

        public String hint;

        public int level;

        public boolean visible;

    }
}
