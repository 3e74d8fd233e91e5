package com.torlaren.hzt.yuan.ui.activity;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.torlaren.hzt.yuan.AppTestBase;
import com.torlaren.hzt.yuan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MyFeedBackActivityTest extends AppTestBase {

    private MyFeedBackActivity open() throws Exception {
        signInAs("t1");
        return Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
    }

    private void submit(MyFeedBackActivity a, String content, String email, String phone) {
        ((EditText) a.findViewById(R.id.edittext_idea)).setText(content);
        ((EditText) a.findViewById(R.id.email_idea)).setText(email);
        ((EditText) a.findViewById(R.id.phone_idea)).setText(phone);
        a.findViewById(R.id.button_ideaback).performClick();
    }

    @Test
    public void validFeedbackIsSentOnceAndScreenCloses() throws Exception {
        final MyFeedBackActivity a = open();
        submit(a, "希望增加照片墙", "wang@school.cn", "0755-1234567");
        a.findViewById(R.id.button_ideaback).performClick();
        assertEquals("提交太频繁，请稍后再试", ShadowToast.getTextOfLatestToast());
        await(a::isFinishing);
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.list("feedback").length());
        JSONObject f = server.list("feedback").getJSONObject(0);
        assertEquals("t1", f.getString("userid"));
        assertEquals("希望增加照片墙", f.getString("content"));
        assertEquals("0755-1234567", f.getString("phone"));
    }

    @Test
    public void refusedInputIsToldAndNotSent() throws Exception {
        MyFeedBackActivity a = open();
        submit(a, "内容", "wang@", "");
        assertEquals("邮箱格式不正确！", ShadowToast.getTextOfLatestToast());
        // a refused attempt does not start the 20 s gate
        submit(a, "内容", "", "12345");
        assertEquals("联系电话格式不正确！", ShadowToast.getTextOfLatestToast());
        submit(a, "", "", "13800000000");
        assertEquals("请输入反馈内容，谢谢！", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        await(() -> true);
        assertFalse(a.isFinishing());
        assertEquals(0, server.list("feedback").length());
    }
}
