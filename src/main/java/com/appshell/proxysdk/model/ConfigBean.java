/*
 * Plain holder that Gson fills from the app's config JSON, nested two levels deep. The outer
 * object's data key holds a Data, and that object's dataInfo key holds the DataInfo with the
 * settings themselves. Callers reach the settings through getData().getDataInfo(). Nothing here
 * writes the fields, so every getter returns whatever parsing left there.
 */
package com.appshell.proxysdk.model;

/**
 * The app's config, as Gson reads it from JSON of the form {"data": {"dataInfo": {...}}}.
 */
public class ConfigBean {
    /**
     * Stays null when the JSON has no data key or sets it to null, so callers must check it before
     * calling getDataInfo().
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private DataInfo dataInfo;

        public DataInfo getDataInfo() {
            return dataInfo;
        }
    }

    /**
     * Gson maps fields to JSON keys by name, so the field names must match the keys exactly.
     * Renaming a field silently leaves its getter returning the default.
     */
    public static class DataInfo {
        private String notice;
        private String bjimg;
        /**
         * An int, unlike most of its neighbours, so an absent key reads as 0 rather than null.
         * Gson also accepts a numeric string here.
         */
        private int is_show_qq;
        private String csqq;
        private int is_show_group;
        private String groupqq;
        private String declare_t;
        private String declare_d;
        private String rolltxton;
        private String rolltxt;
        private String shareon;
        private String sharecount;
        private String sharetype;
        private String sharecontent;
        private String shareurl;
        private String shareimg;
        private String adshow;
        private String adimages;
        private String adurl;

        public String getNotice() {
            return notice;
        }

        public String getBjimg() {
            return bjimg;
        }

        public int getIs_show_qq() {
            return is_show_qq;
        }

        public String getCsqq() {
            return csqq;
        }

        public int getIs_show_group() {
            return is_show_group;
        }

        public String getGroupqq() {
            return groupqq;
        }

        public String getDeclare_t() {
            return declare_t;
        }

        public String getDeclare_d() {
            return declare_d;
        }

        public String getRolltxton() {
            return rolltxton;
        }

        public String getRolltxt() {
            return rolltxt;
        }

        public String getShareon() {
            return shareon;
        }

        public String getSharecount() {
            return sharecount;
        }

        public String getSharetype() {
            return sharetype;
        }

        public String getSharecontent() {
            return sharecontent;
        }

        public String getShareurl() {
            return shareurl;
        }

        public String getShareimg() {
            return shareimg;
        }

        public String getAdshow() {
            return adshow;
        }

        public String getAdimages() {
            return adimages;
        }

        public String getAdurl() {
            return adurl;
        }
    }
}
