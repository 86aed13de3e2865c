/*
 * Builds a resource name from the classes array at run time, so a screen's title needs no
 * compile-time reference to its string.
 */
package com.velsafen.ro9ya_char3iya;

import android.content.Context;

/**
 * Finds a screen's title from its index in the activity_000_classes array: the string named
 * after the class with "_activity_title" appended, or the app's name.
 */
final class ActivityTitleHelper {
    private ActivityTitleHelper() {
    }

    static String getTitle(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            int id = context.getResources().getIdentifier(classNames[activityIndex] + "_activity_title", "string", context.getPackageName());
            // getIdentifier returns 0 when no string of that name exists, for example for a class
            // without its own title, and the app name is used then.
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
