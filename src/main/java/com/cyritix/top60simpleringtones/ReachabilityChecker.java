package com.cyritix.top60simpleringtones;

/*
* Tells whether a screen's parent screen can be reached by up navigation: one of the class names in
* its parent array must be an activity of this app other than the screen itself.
*/
public class ReachabilityChecker {

    public boolean isReachable(AndromoActivity activity, String navigationStyle) {
        return findParentClass(activity) != null;
    }

    static Class<?> findParentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        for (String name : names == null ? new String[0] : names) {
            try {
                Class<?> parent = Class.forName(name.contains(".") ? name : activity.getPackageName() + "." + name);
                if (parent != activity.getClass() && android.app.Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
            }
        }
        return null;
    }
}
