/*
 * Static helpers that turn raw values into display or wire text: integer parsing with a fallback,
 * locale-aware date and time strings taken from the application context, translated labels for job
 * status codes, and conversion between Date and the "+hh:mm" offset form. The two .Net converters
 * share lazily created SimpleDateFormat fields that are reused on later calls; the other methods
 * keep no state.
 */
package com.lorvavo.android.util;

import android.text.format.DateFormat;

import com.lorvavo.android.WsAndroidApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WsConvert {
    /**
     * Any exception from Integer.parseInt returns defaultValue, so null, "12a" and "2147483648"
     * (one past Integer.MAX_VALUE) all give the fallback.
     */
    public static int parseInt(String number, int defaultValue) {
        try {
            return Integer.parseInt(number);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    /**
     * Joins the user's locale date format and locale time format with one space; both formats are
     * taken from WsAndroidApplication.mContext.
     */
    public static String parseDateFormate1(Date tmDatetime) {
        String strDate = DateFormat.getDateFormat(WsAndroidApplication.mContext).format(tmDatetime);
        String strTime = DateFormat.getTimeFormat(WsAndroidApplication.mContext).format(tmDatetime);
        return strDate + " " + strTime;
    }
    /**
     * Shows only the time when tmDatetime falls on today's calendar day in the default time zone,
     * and only the date otherwise, so a job from yesterday at the same hour shows a date.
     */
    public static String parseJobRowDateTime(Date tmDatetime) {
        String returnDate = "";
        Calendar calTmNow=Calendar.getInstance();
        calTmNow.setTime(calTmNow.getTime());
        Calendar calTmJob=Calendar.getInstance();
        calTmJob.setTime(tmDatetime);
        // Year, month and day must all match; the same day and month in another year counts as a
        // different day and shows the date.
        boolean bDisplayTime=((calTmJob.get(Calendar.YEAR)==calTmNow.get(Calendar.YEAR))&&
                (calTmJob.get(Calendar.MONTH)==calTmNow.get(Calendar.MONTH))&&
                (calTmJob.get(Calendar.DAY_OF_MONTH)==calTmNow.get(Calendar.DAY_OF_MONTH)));
        if (bDisplayTime) {
            //display time
            returnDate = DateFormat.getTimeFormat(WsAndroidApplication.mContext).format(tmDatetime);
        }
        else {
            //display date
            returnDate = DateFormat.getDateFormat(WsAndroidApplication.mContext).format(tmDatetime);
        }
        return returnDate;
    }
    /**
     * Maps the codes 0 to 11 to translated labels; any other code, negative or above 11, matches
     * no case and returns the empty string.
     */
    public static String getJobStatusDesc(int status) {
        String desc="";
        switch (status) {
            case  0:
                desc= WsAndroidApplication.getTranslateString("New Job");
                break;
            case  1:
                desc= WsAndroidApplication.getTranslateString("Dictating Now");
                break;
            case  2:
                desc= WsAndroidApplication.getTranslateString("Left Open");
                break;
            case  3:
                desc= WsAndroidApplication.getTranslateString("Wait Review Pre-Type");
                break;
            case  4:
                desc= WsAndroidApplication.getTranslateString("Undergoing Pre-Type Review");
                break;
            case  5:
                desc= WsAndroidApplication.getTranslateString("Waiting For Typist");
                break;
            case  6:
                desc= WsAndroidApplication.getTranslateString("n/a");
                break;
            case  7:
                desc= WsAndroidApplication.getTranslateString("In Typist Queue");
                break;
            case  8:
                desc= WsAndroidApplication.getTranslateString("Being Typed");
                break;
            case  9:
                desc= WsAndroidApplication.getTranslateString("Wait Review Post Type");
                break;
            case  10:
                desc= WsAndroidApplication.getTranslateString("Undergoing Post-Typing Review");
                break;
            case  11:
                desc= WsAndroidApplication.getTranslateString("Completed");
                break;
        }
        return desc;
    }

    //.Net date-time string: "yyyy-MM-dd'T'HH:mm:ss.SSS" followed by a "+hh:mm" zone offset
    private static SimpleDateFormat m_dotnet_datetime = null;
    /**
     * Parser for the reshaped string built in getDateFromDotNetDateTimeString, created on the
     * first parse and reused afterwards.
     */
    private static SimpleDateFormat m_dotnet_datetime_parse = null;
    public static String getDotNetDateTimeString(Date mDate) {
        if (mDate == null)
            return "";

        // Z writes the offset without a colon, such as "+0530"; the last two characters are split
        // off, so "+0530" becomes "+05:30".
        if (m_dotnet_datetime == null)
            m_dotnet_datetime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        String str=m_dotnet_datetime.format(mDate);
        int nLen=str.length();
        return str.substring(0, nLen-2) + ":" + str.substring(nLen-2, nLen);
    }
    /**
     * Returns null on any failure, including input too short for the slicing below, because the
     * catch swallows every exception.
     */
    public static Date getDateFromDotNetDateTimeString(String strDateTime) {
        try
        {
            String str=strDateTime;
            int nLen=str.length();
            // drop the fraction and the colon in the zone offset
            str=str.substring(0, 19)+".000"+str.substring(nLen-6, nLen-3)+str.substring(nLen-2, nLen);
            if (m_dotnet_datetime_parse == null)
                m_dotnet_datetime_parse = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");

            return m_dotnet_datetime_parse.parse(str);
        }
        catch(Exception ex) {
        }
        return null;
    }
}
