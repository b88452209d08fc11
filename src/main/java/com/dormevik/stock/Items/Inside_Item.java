/*
 * Holds one post's text fields, with up to three subjects and upload files, and turns its
 * registration time into a relative label. Either constructor fills the fields and sets briefing
 * to an empty string, which setBriefing may replace later. clone gives a shallow copy. getTime
 * parses reg_dt against the current clock on each call, so the label it returns changes as time
 * passes.
 */
package com.dormevik.stock.Items;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Inside_Item implements Cloneable{

    String idx;
    String category;
    String upfile;
    String upfile2;
    String upfile3;
    String subject;
    String subject2;
    String subject3;
    String contents;
    String briefing;
    String reg_dt;
    String hit;
    String writer_name;
    String ispayment;

    /**
     * This form leaves subject2, subject3, upfile2 and upfile3 null, so their getters return null
     * for items built this way.
     */
    public Inside_Item(String idx, String category, String ispayment, String writer_name, String subject, String contents,String upfile,String reg_dt,String hit) {
        this.idx = idx;
        this.category = category;
        this.ispayment = ispayment;
        this.writer_name = writer_name;
        this.subject =subject;
        this.contents = contents;
        this.upfile = upfile;
        this.reg_dt = reg_dt;
        this.hit = hit;
        this.briefing = "";
    }

    public Inside_Item(String idx, String category, String ispayment, String writer_name, String subject,String subject2,String subject3, String contents,String upfile,String upfile2,String upfile3,String reg_dt,String hit) {
        this.idx = idx;
        this.category = category;
        this.ispayment = ispayment;
        this.writer_name = writer_name;
        this.subject =subject;
        this.subject2 =subject2;
        this.subject3 =subject3;
        this.contents = contents;
        this.upfile = upfile;
        this.upfile2 = upfile2;
        this.upfile3 = upfile3;
        this.reg_dt = reg_dt;
        this.hit = hit;
        this.briefing = "";
    }

    public String getBriefing() {
        return briefing;
    }

    public void setBriefing(String briefing) {
        this.briefing = briefing;
    }

    /**
     * Object.clone copies the field references. Because the class implements Cloneable, the
     * declared CloneNotSupportedException is not thrown here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public String getPayment() {
        return ispayment;
    }

    public String getCategory() {
        return category;
    }

    public String getUpfile() {
        return upfile;
    }

    public String getUpfile2() {
        return upfile2;
    }

    public String getUpfile3() {
        return upfile3;
    }

    public String getSubject() {
        return subject;
    }

    public String getSubject2() {
        return subject2;
    }

    public String getSubject3() {
        return subject3;
    }

    public String getContents() {
        return contents;
    }

    public String getTime() {
        // reg_dt must match yyyy-MM-dd HH:mm:ss. Text that does not parse falls into the catch,
        // and the method returns an empty string.
        SimpleDateFormat currentTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        Calendar cal = Calendar.getInstance();
        try {
            Date endTime = currentTimeFormat.parse(reg_dt);
            long curTime = cal.getTimeInMillis();
            // Elapsed whole seconds. hour counts total hours, while min and second are the
            // remainders within the hour and the minute. Example: 5400 s gives day 0 and hour 1,
            // so the label is 1 with the hours-ago suffix; 45 s gives hour 0, min 0 and second 45,
            // so the just-now label is shown.
            long timeDiff = (curTime - endTime.getTime()) / 1000;
            long day = timeDiff / 86400;
            long hour = timeDiff / (60 * 60);
            long min = (timeDiff % (60 * 60)) / 60;
            long second = (timeDiff % (60 * 60)) % 60;
            // Exactly seven days still yields 7 with the days-ago suffix; only eight or more days
            // switch to a plain yyyy-MM-dd date.
            if(day>7)
                return new SimpleDateFormat("yyyy-MM-dd").format(endTime);
            else {
                if(day>0)
                    return day+"일전";
                else
                {
                    if(hour>0)
                        return hour+"시간전";
                    else
                    {
                        if(min>0)
                            return min+"분전";
                        else
                        {
                            // This is reached when the difference is zero or negative, meaning
                            // reg_dt equals now or lies in the future. Java's % keeps the sign, so
                            // second is not positive and the plain date is returned.
                            if(second>0)
                                return "방금전";
                            else
                                return new SimpleDateFormat("yyyy-MM-dd").format(endTime);
                        }
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

}
