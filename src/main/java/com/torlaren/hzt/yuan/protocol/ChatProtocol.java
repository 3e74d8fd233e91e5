package com.torlaren.hzt.yuan.protocol;

import com.torlaren.hzt.yuan.dao.ChatDao;
import com.torlaren.hzt.yuan.dao.ChatEntryDao;
import com.torlaren.hzt.yuan.dao.UserDao;
import com.torlaren.hzt.yuan.exception.HztException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The calls on one chat (detail, members, name, name visibility, history, leaving), the
 * creation of a group chat and the list of the signed-in user's chats. The chats, their members'
 * users and the entries in an answer are stored.
 */
public class ChatProtocol extends AbstractProtocol {
    private String method;
    private String path;
    private JSONObject body;
    /** The chat of the answer (the new one after createChat). */
    public String chatId;
    /** The chats of getChats' answer, in its order. */
    public List<String> chatIds = new ArrayList<String>();

    private ChatProtocol(String method, String path, JSONObject body) {
        this.method = method;
        this.path = path;
        this.body = body;
    }

    public static ChatProtocol getChats() {
        return new ChatProtocol("GET", "1/chats", null);
    }

    public static ChatProtocol getChatDetail(String chatId) {
        return new ChatProtocol("GET", "1/chats/" + chatId, null);
    }

    public static ChatProtocol getChatMember(String chatId) {
        return new ChatProtocol("GET", "1/chats/" + chatId + "/members", null);
    }

    public static ChatProtocol deleteChat(String chatId) {
        return new ChatProtocol("DELETE", "1/chats/" + chatId, null);
    }

    public static ChatProtocol deleteChatMember(String chatId, String member) {
        return new ChatProtocol("DELETE", "1/chats/" + chatId + "/members/" + member, null);
    }

    public static ChatProtocol modifyChatName(String chatId, String name) {
        return new ChatProtocol("PUT", "1/chats/" + chatId + "/name", json("name", name));
    }

    public static ChatProtocol setChatNameVisiable(boolean visiable, String chatId) {
        return new ChatProtocol("PUT", "1/chats/" + chatId + "/showname", json("show", visiable));
    }

    /**
     * Clears the signed-in user's history of the chat up to the given time.
     */
    public static ChatProtocol cleanChatHistory(String chatId, Calendar time) {
        return new ChatProtocol("POST", "1/chats/" + chatId + "/clean", json("before", time.getTimeInMillis()));
    }

    public static ChatProtocol addChatMembers(String chatId, List<String> userIds) {
        return new ChatProtocol("POST", "1/chats/" + chatId + "/members", json("ids", new JSONArray(userIds)));
    }

    /**
     * Starts a group chat, owned by the signed-in user, with the given users.
     */
    public static ChatProtocol createChat(List<String> userIds) {
        return new ChatProtocol("POST", "1/chats", json("members", new JSONArray(userIds)));
    }

    private static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void execute() throws HztException, JSONException {
        JSONObject answer = request(method, path, body);
        JSONArray users = answer.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            UserDao.insert(users.getJSONObject(i));
        }
        JSONObject chat = answer.optJSONObject("chat");
        if (chat != null) {
            ChatDao.insert(chat);
            chatId = chat.getString("id");
        }
        JSONArray chats = answer.optJSONArray("chats");
        for (int i = 0; chats != null && i < chats.length(); i++) {
            ChatDao.insert(chats.getJSONObject(i));
            chatIds.add(chats.getJSONObject(i).getString("id"));
        }
        JSONArray entries = answer.optJSONArray("entries");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            ChatEntryDao.insert(entries.getJSONObject(i));
        }
    }
}
