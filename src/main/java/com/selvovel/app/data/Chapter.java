/*
 * One entry of Book.chapters, with number, title, rid, dur and a pay flag; the no-arg constructor
 * leaves the strings empty.
 */
package com.selvovel.app.data;

public class Chapter {
    public int no;
    public String title = "";
    public String rid = "";
    public long dur;
    public boolean pay;

    public Chapter() {}

    public Chapter(int no, String title, String rid) {
        this.no = no;
        this.title = title;
        this.rid = rid;
    }
}
