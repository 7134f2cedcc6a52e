/*
 * Shows the conversation box first; a conversation it reports replaces it on the back stack, so
 * back returns to the box. Request 8 results reach the box only while it fills the frame.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.forum.account.ConversationBoxFragment;
import app.forum.account.ForumConversationFragment;
import ke.news.kenya.R;

/** The conversations of a forum module; a tapped one opens its pages of posts. */
public class ForumConversationActivity extends ForumActivity implements ConversationBoxFragment.OnConversationSelectedListener {

    @Override
    public Fragment createFragment() {
        // ForumActivity adds this only on a fresh start and gives it the intent's extras as
        // arguments.
        return new ConversationBoxFragment();
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Fragment fragment = new ForumConversationFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_POSITION", 0);
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putString("ARG_CONVERSATION_ID", conversationId);
        fragment.setArguments(args);
        // On the back stack, so the up arrow (onBackPressed) pops back to the box rather than
        // closing the screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.forum_activity_frame, fragment).addToBackStack(null).commit();
    }

    /** The box starts its new conversation (8) from this activity: the answer goes back to it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.forum_activity_frame);
        if (requestCode == 8 && shown instanceof ConversationBoxFragment) {
            shown.onActivityResult(requestCode, resultCode, data);
        }
    }
}
