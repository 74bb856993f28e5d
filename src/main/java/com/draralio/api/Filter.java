/*
 * Holds filter settings as static fields shared by the whole process: search text, three stage
 * flags, a group id, the sort order, an archive flag and a time cutoff. setTime turns a preset
 * index into a cutoff in milliseconds that getTime returns, and SORT_BY maps stored integers back
 * to sort modes.
 */
package com.draralio.api;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Filter {

    public static String text = "";
    public static boolean[] stages = new boolean[]{false, false, false};
    public static String groupId = "";
    public static SORT_BY sortBy = SORT_BY.CREATED_ON;

    private static long time;
    private static int timeIndex = 2;
    public static boolean isArchived = false;

    /**
     * Index 0 gives the start of today and index 1 the start of the day six days earlier; index 2
     * gives -1. Any other index is still stored in timeIndex but leaves the previous cutoff
     * unchanged.
     */
    public static void setTime(int time) {
        Filter.timeIndex = time;

        Calendar calendar = Calendar.getInstance();

        switch (time) {
            case 0: {
                // start of today
                Filter.time = calendar.getTimeInMillis();
                // At 14:30:15 this subtracts 50,400,000 + 1,800,000 + 15,000 = 52,215,000 ms.
                Filter.time -= calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + calendar.get(Calendar.MINUTE) * 60000 + calendar.get(Calendar.SECOND) * 1000;
                break;
            }
            case 1: {
                // start of the day six days ago
                Filter.time = calendar.getTimeInMillis();
                Filter.time -= calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + calendar.get(Calendar.MINUTE) * 60000 + calendar.get(Calendar.SECOND) * 1000;
                Filter.time -= 6 * 24 * 60 * 60 * 1000;
                break;
            }
            case 2: {
                Filter.time = -1;
                break;
            }
        }
    }

    public static long getTime() {
        return time;
    }

    public static int getTimeIndex() {
        return timeIndex;
    }

    public enum SORT_BY {
        CREATED_ON(0),
        UPDATED_ON(1),
        STAGE(2);

        /**
         * The map is declared before the static block, so it already exists when the block fills
         * it after all constants are built.
         */
        private static Map<Integer, SORT_BY> map = new HashMap<Integer, SORT_BY>();

        static {
            for (SORT_BY value : SORT_BY.values()) {
                map.put(value.number, value);
            }
        }

        private int number;

        public int getNumber() {
            return number;
        }

        SORT_BY(int number) {
            this.number = number;
        }

        /**
         * Returns null for a number that has no constant, such as 3.
         */
        public static SORT_BY valueOf(int number) {
            return map.get(number);
        }
    }

}
