/*
 * Defines string constants naming an activity-access permission and the permission group it
 * belongs to, for other code to reference.
 */
package com.cynotra.notepad;

public final class Manifest {

    public static final class permission {

        /**
         * Permission required to access the activities
         **/
        public static final String ACTIVITY = "com.cynotra.permission.ACTIVITY";
    }

    public static final class permission_group {

        public static final String INTERNAL = "com.cynotra.permission-group.INTERNAL";
    }
}
