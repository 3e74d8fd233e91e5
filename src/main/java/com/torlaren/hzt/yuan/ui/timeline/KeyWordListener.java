/*
 * Turns a tap on a timeline keyword into navigation, based on the list of KeyWordWrapper entries
 * it was built with. onClick branches on the list size: an empty list opens the current account
 * user's profile, a single entry is dispatched at once, and several entries produce a chooser
 * dialog of their showWord labels. dealKeyWordEvent maps a wrapper's type to an activity launch or
 * an update check, passing params as the main extra. Dialog choices come back through
 * DialogItemListenr, which reads the list that onClick stored in keyWordListAdaption.
 */
package com.torlaren.hzt.yuan.ui.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.ui.activity.MedalGridActivity;
import com.torlaren.hzt.yuan.ui.activity.MeetingMemberActivity;
import com.torlaren.hzt.yuan.ui.activity.NoteDetailsActivity;
import com.torlaren.hzt.yuan.ui.activity.PlaceActivity;
import com.torlaren.hzt.yuan.ui.activity.SurveyResultActivity;
import com.torlaren.hzt.yuan.ui.activity.UserProfileActivity;
import com.torlaren.hzt.yuan.ui.timeline.TimelineContentMaker.KeyWordWrapper;
import com.torlaren.hzt.yuan.util.UmengUpdateUtil;
import com.torlaren.hzt.yuan.views.IconClickListener;

import java.util.List;

public class KeyWordListener implements View.OnClickListener {
    /**
     * Starts true so clicks act by default; when false, the next onClick does nothing except set
     * it back to true, so exactly one click is swallowed.
     */
    private boolean isResponse = true;
    private BaseActivity showAct;
    private List<KeyWordWrapper> keyWordWrapperList;
    private boolean isScrollDown;
    private boolean isPopKeyBoard;
    private long identity;
    /**
     * Set in onClick just before the chooser dialog is shown, and DialogItemListenr indexes into
     * it, so it must be assigned before any dialog row can be tapped.
     */
    private List<KeyWordWrapper> keyWordListAdaption;
    /**
     * Forwarded to the note details screen; it stays 0 when the constructor without a page number
     * is used.
     */
    private int whichPage;

    public KeyWordListener(BaseActivity showAct, List<KeyWordWrapper> keyWord, boolean isScrollDown, long identity, boolean isPopKeyBoard) {
        this.showAct = showAct;
        this.keyWordWrapperList = keyWord;
        this.isScrollDown = isScrollDown;
        this.isPopKeyBoard = isPopKeyBoard;
        this.identity = identity;
    }

    public KeyWordListener(BaseActivity showAct, List<KeyWordWrapper> keyWord, boolean isScrollDown, long identity, boolean isPopKeyBoard, int pageNumber) {
        this.showAct = showAct;
        this.keyWordWrapperList = keyWord;
        this.isScrollDown = isScrollDown;
        this.isPopKeyBoard = isPopKeyBoard;
        this.identity = identity;
        this.whichPage = pageNumber;
    }

    /**
     * Passing false makes onClick ignore only the next click, after which normal handling resumes.
     */
    public void setResponseFlag(boolean isReply) {
        this.isResponse = isReply;
    }

    @Override

    public void onClick(View v) {
        if (isResponse) {
            if (keyWordWrapperList != null) {
                int size = keyWordWrapperList.size();
                // An empty list still navigates: it opens the profile of the user returned by
                // AccountDao.getCurrentUserId().
                if (size == 0) {
                    Intent intent = new Intent(showAct, UserProfileActivity.class);
                    intent.putExtra(BaseActivity.EXTRA_STRING, AccountDao.getCurrentUserId());
                    showAct.startActivityWithTitle(intent, showAct.curTitle, showAct.curTitlePicId);
                } else if (size == 1) {
                    KeyWordWrapper keyWrapperLocal = keyWordWrapperList.get(0);
                    dealKeyWordEvent(keyWrapperLocal, isScrollDown, identity, isPopKeyBoard);
                } else {
                    // Row positions in the dialog match list indexes, e.g. three wrappers give a
                    // three-row menu and tapping row 2 dispatches the third wrapper.
                    keyWordListAdaption = keyWordWrapperList;
                    String[] strs = new String[size];
                    for (int ix = 0; ix < size; ix++) {
                        strs[ix] = keyWordWrapperList.get(ix).showWord;
                    }
                    showDialog(strs, identity);
                }
            }
        } else {
            // Re-arms the listener so the following click is handled normally.
            isResponse = true;
        }
    }

    public void dealKeyWordEvent(KeyWordWrapper keyWrapperLocal, boolean isScrollDown, long identity, Boolean isPopKeyBoard) {
        // Any type without its own case, such as 2 or 4, falls to the default branch and opens
        // note details with params as the note id.
        switch (keyWrapperLocal.type) {
            default://notedetail
                Intent intent = new Intent(showAct, NoteDetailsActivity.class);
                intent.putExtra(BaseActivity.INTENT_KEY_NOTEID, keyWrapperLocal.params);
                // The flag is the inverse of isPopKeyBoard, so asking for the keyboard sends
                // false.
                intent.putExtra(BaseActivity.EXTRA_FLAG, !isPopKeyBoard);
                intent.putExtra(BaseActivity.EXTRA_SCROLL_DOWN, isScrollDown);
                intent.putExtra("com.torlaren.hzt.yuan.pagenumber", whichPage);
                showAct.startActivityForResultWithTitle(intent, BaseActivity.REQUEST_NOTE_DETAILS, showAct.curTitle, showAct.curTitlePicId);
                break;
            case 1://address
                // This is the only branch that catches exceptions from starting its activity; a
                // failure prints the trace and shows a short toast instead of propagating.
                try {
                    Intent itPlace = new Intent(showAct, PlaceActivity.class);
                    itPlace.putExtra(BaseActivity.EXTRA_STRING, keyWrapperLocal.params);
                    itPlace.putExtra(BaseActivity.EXTRA_FLAG, 0);
                    showAct.startActivityWithTitle(itPlace, showAct.curTitle, showAct.curTitlePicId);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(HztApp.context, R.string.timeline_unable_to_start_map_app, Toast.LENGTH_SHORT).show();
                }
                break;
            case 0://user
                // User keywords reuse the same handler as icon clicks, passing params through
                // unchanged.
                IconClickListener.onClickAction(showAct, keyWrapperLocal.params);
                break;
            case 3://medals of a student
                Intent itm = new Intent(showAct, MedalGridActivity.class);
                itm.putExtra(BaseActivity.EXTRA_TYPE, 4);
                itm.putExtra(BaseActivity.EXTRA_USER_ID, keyWrapperLocal.params);
                showAct.startActivityWithTitle(itm, showAct.curTitle, showAct.curTitlePicId);
                break;
            case 5://meeting members
                Intent intent1 = new Intent(showAct, MeetingMemberActivity.class);
                intent1.putExtra(BaseActivity.EXTRA_STRING, keyWrapperLocal.params);
                showAct.startActivityWithTitle(intent1, showAct.curTitle, showAct.curTitlePicId);
                break;
            case 6://survey result
                Intent intent2 = new Intent(showAct, SurveyResultActivity.class);
                intent2.putExtra(BaseActivity.EXTRA_STRING, keyWrapperLocal.params);
                showAct.startActivityWithTitle(intent2, showAct.curTitle, showAct.curTitlePicId);
                break;
            case 7://app update
                UmengUpdateUtil.update(showAct, false);
                break;
        }
    }

    public void showDialog(String[] items, long identity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(showAct);
        // Each row uses the common_string_menu_item layout with its text in menu_item_text, and
        // taps go to a DialogItemListenr carrying the identity.
        builder.setAdapter(new ArrayAdapter<String>(showAct, R.layout.common_string_menu_item, R.id.menu_item_text, items), new DialogItemListenr(identity));
        // The cancel button has a null listener, so it only dismisses the dialog without
        // dispatching anything.
        builder.setNegativeButton(showAct.getResources().getString(R.string.common_cancel), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public class DialogItemListenr implements DialogInterface.OnClickListener {
        long identity;

        public DialogItemListenr(long identity) {
            this.identity = identity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            KeyWordWrapper keyWrapper = keyWordListAdaption.get(which);
            dealKeyWordEvent(keyWrapper, false, identity, true);
        }
    }
}
