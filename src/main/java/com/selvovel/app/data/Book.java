/*
 * Holds one album and its chapter list, with helpers that choose display text and fall back to
 * defaults when fields are empty.
 */
package com.selvovel.app.data;

import java.util.ArrayList;
import java.util.List;

public class Book {
    public String id = "";
    public String albumId = "";
    public String title = "";
    public String author = "";
    public String narrator = "";
    public String genre = "有声书";
    public String desc = "";
    public String cover = "";
    public String plays = "0";
    public int episodes;
    public int score;
    public String subtitle = "";
    public List<String> tags = new ArrayList<>();
    public List<Chapter> chapters = new ArrayList<>();

    public long tracksAt;

    public boolean tracksLoaded;

    public long updatedAt;

    /** 是否已持有曲目 */
    public boolean hasTracks() {
        return chapters != null && !chapters.isEmpty();
    }

    /** 展示用演播人：演播者优先，其次作者 */
    public String displayAuthor() {
        if (narrator != null && !narrator.isEmpty()) return narrator;
        if (author != null && !author.isEmpty()) return author;
        return "闪猫有声";
    }

    /**
     * 缩短标题 —— 在第一个分隔符处截断，超过 20 字再截断并加省略号；
     * 结果为空时返回原标题。
     */
    public String shortTitle() {
        if (title == null) return "";
        String t = title.trim();
        // Separators are tried in this list order, not by their position in the title, and a
        // separator at index 0 is ignored; for example "A — B丨C" is cut at 丨 to "A — B".
        String[] seps = {"丨", "｜", "|", " - ", "—"};
        for (String s : seps) {
            int i = t.indexOf(s);
            if (i > 0) { t = t.substring(0, i).trim(); break; }
        }
        // A longer result keeps 20 chars plus an ellipsis, 21 in all. A title that is only
        // whitespace trims to empty, and then the untrimmed title is returned.
        if (t.length() > 20) t = t.substring(0, 20) + "…";
        return t.isEmpty() ? title : t;
    }
}
