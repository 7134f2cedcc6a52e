package app.core.model;

/** One label/value row of a profile or statistics card. */
public class ProfileDetailItem {
    public String label;
    public String value;
}
