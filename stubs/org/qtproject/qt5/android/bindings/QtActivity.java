// Stand-in for Qt for Android's host activity, which no registry serves. It lets TsrActivity run
// as a plain Android activity and adds nothing.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
