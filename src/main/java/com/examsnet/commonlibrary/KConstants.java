package com.examsnet.commonlibrary;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's shared state: the paper list, the scoring settings, the open paper and the ad flags.
 */
public class KConstants {

    public static boolean showads;
    public static boolean showInAds;
    public static boolean enableAllAds;
    public static char[] packer;
    public static boolean myapp;

    public static boolean realscore;
    public static double positive;
    public static double negative;

    public static final List<Group> GROUP_ITEMS = new ArrayList<>();
    // A paper's data file text, by the paper's fname.
    public static final HashMap<String, String> JSON_DATA_MAP = new HashMap<>();
    public static String PREV_RESULT_KEY;
    public static String CURRENT_TEST_NAME;
    public static View currentSelectedView;

    /**
     * One entry of a group: a paper, whose fname names its data file in assets, or a link, whose
     * fname is a market:// or http:// address.
     */
    public static class Topic {
        public final String title;
        public final String fname;
        public final String description;
        public final String icon;

        public Topic(String title, String fname, String description, String icon) {
            this.title = title;
            this.fname = fname;
            this.description = description;
            this.icon = icon;
        }
    }

    public static class Group {
        public final String name;
        public final List<Topic> topics;

        public Group(String name, List<Topic> topics) {
            this.name = name;
            this.topics = topics;
        }
    }
}
