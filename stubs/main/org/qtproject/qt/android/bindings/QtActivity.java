package org.qtproject.qt.android.bindings;

/**
 * Stand-in for Qt's QtActivity. On a device the class comes from Qt's own jar and loads the
 * native Qt library; here it is a plain activity.
 */
public class QtActivity extends android.app.Activity {
}
