/*
 * Tests KeyWordListener clicks with HomeTimelineActivity, signed in as t1, as the host. The
 * keyword type decides the outcome: 0 user profile, 1 place, 2 note details started for a result,
 * 3 medal grid, 5 meeting members, 6 survey result, and 7 an update check. Several keywords bring
 * up a chooser, and an empty list opens the user's own profile. Results are read from the host's
 * started intents, toasts and dialogs.
 */
package com.torlaren.hzt.yuan.ui.timeline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.torlaren.hzt.yuan.AppTestBase;
import com.torlaren.hzt.yuan.ui.BaseActivity;
import com.torlaren.hzt.yuan.ui.activity.*;
import com.torlaren.hzt.yuan.ui.timeline.TimelineContentMaker.KeyWordWrapper;
import com.umeng.update.UmengUpdateAgent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeyWordListenerTest extends AppTestBase {
    private BaseActivity timeline;

    @Before
    public void openTimeline() throws Exception {
        signInAs("t1");
        timeline = Robolectric.buildActivity(HomeTimelineActivity.class).setup().get();
        // These UmengUpdateAgent fields are static and survive between tests, so they are reset
        // here to no newer version and a reachable server.
        UmengUpdateAgent.latestVersion = null;
        UmengUpdateAgent.unreachable = false;
    }

    private static KeyWordWrapper word(int type, String params) {
        KeyWordWrapper w = new KeyWordWrapper();
        w.type = type;
        w.params = params;
        // showWord becomes "词" plus the type, which the chooser test reads back as the label of a
        // row.
        w.showWord = "词" + type;
        return w;
    }

    private KeyWordListener listener(KeyWordWrapper... words) {
        // Every listener built here has the same trailing arguments; the final 3 comes back as the
        // note intent's page-number extra.
        return new KeyWordListener(timeline, new ArrayList<KeyWordWrapper>(Arrays.asList(words)), true, 9L, false, 3);
    }

    private Intent next(Class<?> screen, String param) {
        Intent i = shadowOf(timeline).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(param, i.getStringExtra(BaseActivity.EXTRA_STRING));
        return i;
    }

    @Test
    public void noKeywordOpensOwnProfile() {
        // An empty keyword list opens the signed-in user's own profile.
        listener().onClick(null);
        next(UserProfileActivity.class, "t1");
    }

    @Test
    public void eachKeywordTypeOpensItsScreen() {
        listener(word(2, "n1")).onClick(null);
        // Type 2 starts note details for a result with REQUEST_NOTE_DETAILS, so it is read from
        // the for-result queue.
        ShadowActivity.IntentForResult r = shadowOf(timeline).getNextStartedActivityForResult();
        assertEquals(BaseActivity.REQUEST_NOTE_DETAILS, r.requestCode);
        Intent i = r.intent;
        assertEquals(NoteDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("n1", i.getStringExtra(BaseActivity.INTENT_KEY_NOTEID));
        assertTrue(i.getBooleanExtra(BaseActivity.EXTRA_FLAG, false));
        assertTrue(i.getBooleanExtra(BaseActivity.EXTRA_SCROLL_DOWN, false));
        assertEquals(3, i.getIntExtra("com.torlaren.hzt.yuan.pagenumber", 0));
        listener(word(1, "人民广场")).onClick(null);
        next(PlaceActivity.class, "人民广场");
        listener(word(0, "p1")).onClick(null);
        next(UserProfileActivity.class, "p1");
        listener(word(3, "st1")).onClick(null);
        // The medal grid carries the id in EXTRA_USER_ID, not in EXTRA_STRING, hence the null.
        assertEquals("st1", next(MedalGridActivity.class, null).getStringExtra(BaseActivity.EXTRA_USER_ID));
        listener(word(5, "m5")).onClick(null);
        next(MeetingMemberActivity.class, "m5");
        listener(word(6, "s6")).onClick(null);
        next(SurveyResultActivity.class, "s6");
        UmengUpdateAgent.latestVersion = "2.8.0";
        listener(word(7, null)).onClick(null);
        // The update check answers through the main looper, so idle before reading the dialog that
        // names the newer version.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("2.8.0"));
    }

    @Test
    public void updateCheckTellsLatestOrFailure() {
        // With no newer version set, the check reports that the app is up to date; when the server
        // is unreachable, it reports a failure.
        listener(word(7, null)).onClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        UmengUpdateAgent.unreachable = true;
        listener(word(7, null)).onClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("检查更新失败，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void severalKeywordsShowChooserWhoseRowOpensItsScreen() {
        // With two keywords, the chooser lists their showWord texts, and row 1 is the note.
        listener(word(0, "p1"), word(2, "n2")).onClick(null);
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("词2", d.getItems()[1].toString());
        d.clickOnItem(1);
        Intent i = shadowOf(timeline).getNextStartedActivityForResult().intent;
        assertEquals("n2", i.getStringExtra(BaseActivity.INTENT_KEY_NOTEID));
        // A note chosen from the list carries both flags as false, unlike the single-keyword case
        // above.
        assertFalse(i.getBooleanExtra(BaseActivity.EXTRA_FLAG, true));
        assertFalse(i.getBooleanExtra(BaseActivity.EXTRA_SCROLL_DOWN, true));
    }

    @Test
    public void suppressedListenerSwallowsExactlyOneClick_nullListDoesNothing() {
        KeyWordListener l = listener(word(6, "s6"));
        // Turning responses off swallows only the next click; the click after it opens the survey.
        l.setResponseFlag(false);
        l.onClick(null);
        assertNull(shadowOf(timeline).getNextStartedActivity());
        l.onClick(null);
        next(SurveyResultActivity.class, "s6");
        // A null list, unlike an empty one, starts nothing at all.
        new KeyWordListener(timeline, null, false, 0L, false).onClick(null);
        assertNull(shadowOf(timeline).getNextStartedActivity());
    }
}
