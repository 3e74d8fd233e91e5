package com.torlaren.hzt.yuan.protocol;

import com.torlaren.hzt.yuan.dao.DictionaryDao;
import com.torlaren.hzt.yuan.exception.HztException;

import org.json.JSONObject;

/**
 * Fetches the signed-in user's unread counts (service notes, school posts, chats, forum topics)
 * into DictionaryDao.
 */
public class UnreadProtocol extends AbstractProtocol {

    @Override
    public void execute() throws HztException {
        JSONObject answer = request("GET", "1/unread", null);
        DictionaryDao.setServiceNoteCount(answer.optInt("serviceNotes"));
        DictionaryDao.setPostUnreadCount(answer.optInt("posts"));
        DictionaryDao.setChatUnreadCount(answer.optInt("chats"));
        DictionaryDao.setTopicUnreadCount(answer.optInt("topics"));
    }
}
