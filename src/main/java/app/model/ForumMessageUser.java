package app.model;

/** A recipient of a private message. */
public class ForumMessageUser {
    public String name;
}
