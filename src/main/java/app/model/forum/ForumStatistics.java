/*
 * Board totals from the forum service, each a boxed Integer.
 */
package app.model.forum;

/** The board's totals (get_board_stat). */
public class ForumStatistics {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
