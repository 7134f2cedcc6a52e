package app.model;

import java.util.List;

/** The JSON of a FeedGroup module: the stored ids of its member modules. */
public class ChannelGroupData {
    public List<Long> moduleIds;
}
